/*
 * Robolectric tests for the offline translation library, run against StubServer, a loopback server
 * that refuses every licence and serves files from a temporary folder. Each test starts a fresh
 * server and marks the device as connected over Wi-Fi. The library's listener calls are turned
 * into strings in one queue by Answers and read with a 30-second wait. The tests cover licence
 * refusal, missing network or permissions, model download and unzip with their error codes, init
 * and translation preconditions, and the version values.
 */
package com.app.translation.offline_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ShadowCallNative;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineTranslationTest {
    /**
     * The six files of the zh-en model that both the download archive and the init test write.
     */
    private static final String[] ZH_EN_FILES = {"config.ini", "params.bin", "spm.en", "spm.zh", "vocab.en.txt", "vocab.zh.txt"};

    /**
     * The server's root: a file created here is reachable at server.url() plus its name.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shared singleton, so any state the library keeps on it carries across tests.
     */
    private final OfflineTranslation translation = OfflineTranslation.getInstance();
    private final Answers answers = new Answers();
    private ConnectivityManager connectivity;
    private StubServer server;

    @Before
    public void startServerOnNetwork() throws Exception {
        server = new StubServer(served.getRoot());
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Verification checks the network first (see the second test), so every test starts
        // online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that a later test sees no model server;
        // downloadNeedsPairServerAndVerification relies on this to get -7.
        System.clearProperty(ShadowCallNative.MODEL_URL);
    }

    @Test
    public void verificationIsRefusedByLicenceServer() throws Exception {
        // The message is the server's refusal, which the library decrypts with the key
        // ShadowCallNative hands it.
        assertEquals("key demo-key is not licensed", verify());
    }

    @Test
    public void verificationNeedsPermissionsAndNetwork() throws Exception {
        // With no active network the library answers without contacting the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("验证权限需要联网", verify());

        // Emptying the app's requested permissions makes the storage check fail; the library also
        // shows a toast, checked next.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions = new String[0];
        assertEquals("没有相应的存储权限", verify());
        assertEquals("缺少相应的权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedModelIsUnzippedIntoModelFolder() throws Exception {
        // Only file entries under zh-en/, with no directory entries, so the unzip step must create
        // the folder itself.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(served.newFile("zh-en.zip")))) {
            for (String name : ZH_EN_FILES) {
                zip.putNextEntry(new ZipEntry("zh-en/" + name));
                zip.write(("placeholder " + name).getBytes());
            }
        }
        ModelLoader.listener = answers;
        ModelLoader.downloadModel(server.url() + "zh-en.zip");
        // Idling the main looper runs the work posted to it, which lets the unzip answer reach the
        // listener; the failed download below reports without this.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("success", answers.next());
        // The model ends up under ctnmt in external storage, where the pair "zh_en" is found in
        // the folder zh-en.
        assertTrue(OfflineTranslation.isHaveResources(Environment.getExternalStorageDirectory() + "/ctnmt", "zh_en"));
    }

    @Test
    public void failedDownloadsAreReported() throws Exception {
        ModelLoader.listener = answers;
        // The file is absent, so the server answers 404 and the download fails with -10.
        ModelLoader.downloadModel(server.url() + "zh-ja.zip");
        assertEquals("-10", answers.next());
        // Exactly one answer: no success or unzip code follows a failed download.
        assertNull(answers.got.poll());

        // Downloads fine but is not a zip archive, so the unzip step gives -9.
        Files.write(served.newFile("zh-fr.zip").toPath(), "a text file that is not a zip archive".getBytes());
        ModelLoader.downloadModel(server.url() + "zh-fr.zip");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-9", answers.next());

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("zh-ko/config.ini"));
            zip.write(new byte[1000]);
        }
        // corrupt: the central directory gives the entry 5 compressed bytes, so inflating it ends early
        ByteBuffer corrupt = ByteBuffer.wrap(archive.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // In an archive without a comment, the last six bytes hold the central directory's offset
        // and the comment length; the central header's compressed-size field sits 20 bytes past
        // that offset.
        corrupt.putInt(corrupt.getInt(corrupt.limit() - 6) + 20, 5);
        Files.write(served.newFile("zh-ko.zip").toPath(), corrupt.array());
        ModelLoader.downloadModel(server.url() + "zh-ko.zip");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-9", answers.next());

        String url = server.url();
        server.stop();
        // The port is closed now, so the connection fails and gives -10 again.
        ModelLoader.downloadModel(url + "zh-fr.zip");
        assertEquals("-10", answers.next());
        assertNull(answers.got.poll());
    }

    @Test
    public void downloadedFileIsCompleteOnSuccess() throws Exception {
        // Served in chunks with no Content-Length, so the saved length shows whether the whole
        // body was written.
        Files.write(served.newFile("zh-ru.zip").toPath(), new byte[1000]);
        File saved = new File(Environment.getExternalStorageDirectory(), "apk/zh-ru.zip");
        BlockingQueue<Long> sizes = new LinkedBlockingQueue<>();
        FileDownloader.DownloadCallback callback = new FileDownloader.DownloadCallback() {
            @Override
            public void onProgress(int currentSize) {
            }

            @Override
            public void onSuccess() {
                // The length is read at callback time, so a file still being written would show
                // fewer than 1000 bytes.
                sizes.add(saved.length());
            }

            @Override
            public void onFailure(String errMsg) {
            }
        };
        FileDownloader.getInstance().downloadWithFallback(server.url() + "zh-ru.zip", callback);
        // poll() does not wait, so this also checks that onSuccess ran before downloadWithFallback
        // returned.
        assertEquals(Long.valueOf(1000), sizes.poll());
        FileDownloader.getInstance().downloadFile(server.url() + "zh-ru.zip", callback);
        assertEquals(Long.valueOf(1000), sizes.poll());
    }

    @Test
    public void downloadNeedsPairServerAndVerification() throws Exception {
        // The checks run in order: an empty pair gives -6, no model server (url() gives "") gives
        // -7, and with a server set the remaining refusal is -1.
        translation.download("", answers);
        assertEquals("-6", answers.next());
        translation.download("zh_en", answers);
        assertEquals("-7", answers.next());

        System.setProperty(ShadowCallNative.MODEL_URL, server.url());
        translation.download("zh_en", answers);
        assertEquals("-1", answers.next());
    }

    @Test
    public void initNeedsModelFilesAndLicence() throws Exception {
        File models = served.newFolder("models");
        // An empty model folder gives -2.
        assertEquals(-2, translation.init(models.getPath(), "zh_en"));

        new File(models, "zh-en").mkdir();
        for (String name : ZH_EN_FILES) {
            new File(models, "zh-en/" + name).createNewFile();
        }
        // Made by reflection so it is not the getInstance() object; it gives -8 both here and
        // after verify(), because every key is refused.
        OfflineTranslation unverified = ReflectionHelpers.callConstructor(OfflineTranslation.class);
        assertEquals(-8, unverified.init(models.getPath(), "zh_en"));
        verify();
        assertEquals(-8, translation.init(models.getPath(), "zh_en"));

        translation.release("zh_en");
        translation.releaseAll();
        // After release, the pair counts as not initialised again.
        assertEquals("languagePair is not init", translation.translation("你好", "zh_en"));
    }

    @Test
    public void translationNeedsTextAndInitialisedPair() {
        // Empty text is refused before the pair's state is checked.
        assertEquals("Text or language error.", translation.translation("", "zh_en"));
        assertEquals("languagePair is not init", translation.translation("你好", "zh_en"));
    }

    @Test
    public void versionIsReported() {
        assertEquals(1, translation.getVersionCode());
        assertEquals("1.010819", translation.getVersionName());
    }

    /** Asks the licence-server stand-in and gives what the listener got. */
    private String verify() throws InterruptedException {
        translation.verification(context, "demo-key", answers, true, server.verifyUrl());
        return answers.next();
    }

    /**
     * Records every listener call as one string: "success" plus the expiry time, the failure
     * message, "success", or the error code as text.
     */
    private static class Answers implements VerificationListener, DownLoadListener {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            return got.poll(30, TimeUnit.SECONDS);
        }

        @Override
        public void success(String expireTime) {
            got.add("success " + expireTime);
        }

        @Override
        public void fail(String msg) {
            got.add(msg);
        }

        @Override
        public void success() {
            got.add("success");
        }

        @Override
        public void failure(int code) {
            got.add(String.valueOf(code));
        }
    }
}
