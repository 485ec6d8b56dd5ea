/*
 * Decides whether the offline model files for a language pair are all present on external storage
 * under "/ctnmt". checkModelFiles maps each of twelve pairs, compared case-insensitively, to its
 * list of six relative paths, and hasAllFiles checks that each path exists, stopping and logging
 * at the first missing one. Any other pair yields false. isModelAvailable fixes the root
 * directory, so callers only pass the pair.
 */
package com.app.translation.offline_lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ModelFileChecker {
    /**
     * Computed once when the class loads and has no trailing slash, because every listed path
     * begins with "/"; it is the same directory ModelLoader unpacks archives into.
     */
    private static String modelDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ctnmt";
    /**
     * For "zh-en" this checks files such as .../ctnmt/zh-en/config.ini and
     * .../ctnmt/zh-en/params.bin.
     */
    public  static boolean isModelAvailable( String langpair) {
        boolean downloaded = checkModelFiles(modelDir, langpair);
        return downloaded;
    }

    /**
     * @param modelFilePath the model file location
     * @param inlang the language pair, e.g. "zh-en"
     * @return if the model downloaded
     * judge the model have downloaded or not, modelFilePath is the folder holding the offline models.
     */
    public static boolean checkModelFiles(String modelFilePath, String inlang)  {
        // Case is ignored, so "ZH-EN" matches, but "zh_en" does not; underscores must already be
        // hyphens, as LangCodeNormalizer produces.
        if(inlang.equalsIgnoreCase("zh-en"))
        {
            return hasAllFiles(modelFilePath, zhEnFiles);
        }else  if(inlang.equalsIgnoreCase("zh-ja"))
        {
            return hasAllFiles(modelFilePath,zhJaFiles);
        }else  if(inlang.equalsIgnoreCase("zh-fr"))
        {
            return hasAllFiles(modelFilePath,zhFrFiles);
        }else  if(inlang.equalsIgnoreCase("zh-ru"))
        {
            return hasAllFiles(modelFilePath,zhRuFiles);
        } else  if(inlang.equalsIgnoreCase("en-zh"))
        {
            return hasAllFiles(modelFilePath, enZhFiles);
        }else  if(inlang.equalsIgnoreCase("ja-zh"))
        {
            return hasAllFiles(modelFilePath, jaZhFiles);
        }else  if(inlang.equalsIgnoreCase("fr-zh"))
        {
            return hasAllFiles(modelFilePath, frZhFiles);
        }else  if(inlang.equalsIgnoreCase("ru-zh"))
        {
            return hasAllFiles(modelFilePath, ruZhFiles);
        }else   if(inlang.equalsIgnoreCase("hi-zh"))
        {
            return hasAllFiles(modelFilePath, hiZhFiles);
        }else  if(inlang.equalsIgnoreCase("zh-hi"))
        {
            return hasAllFiles(modelFilePath, zhHiFiles);
        }else  if(inlang.equalsIgnoreCase("en-ja"))
        {
            return hasAllFiles(modelFilePath, enJaFiles);
        }else  if(inlang.equalsIgnoreCase("ja-en"))
        {
            return hasAllFiles(modelFilePath, jaEnFiles);
        }
        // A pair outside the twelve, such as "en-fr", returns false without touching the file
        // system.
        return false;
    }

    /**
     * Paths are built by plain concatenation of directory and entry; only existence is tested, not
     * size or content, and an empty list returns true.
     */
    private static boolean hasAllFiles(String inModelDir, String... targetModelFileNames) {
        for(int i=0;i<targetModelFileNames.length;i++)
        {
            String tempfilename=inModelDir+targetModelFileNames[i];
            File f = new File(tempfilename);
            // A directory with a listed name also counts as present, since exists does not tell
            // files and directories apart.
            if(!f.exists()){
                Log.e("缺少文件:",targetModelFileNames[i]);
                return false;
            }
        }
        return true;
    }

    /**
     * Each pair needs six files in its own subdirectory; order within a list matters only for
     * which missing file is logged first.
     */
    private static String[] zhEnFiles = new String[] { "/zh-en/config.ini", "/zh-en/params.bin", "/zh-en/spm.en", "/zh-en/spm.zh", "/zh-en/vocab.en.txt","/zh-en/vocab.zh.txt"};
    private static String[] zhJaFiles = new String[] { "/zh-ja/config.ini", "/zh-ja/params.bin", "/zh-ja/spm.ja", "/zh-ja/spm.zh", "/zh-ja/vocab.ja.txt","/zh-ja/vocab.zh.txt"};
    private static String[] zhFrFiles = new String[] { "/zh-fr/params.bin","/zh-fr/vocab.fr.txt","/zh-fr/bpe.fr","/zh-fr/vocab.zh.txt","/zh-fr/bpe.zh", "/zh-fr/config.ini"};
    private static String[] zhRuFiles  =new String[] { "/zh-ru/bpe.zh","/zh-ru/config.ini","/zh-ru/params.bin" ,"/zh-ru/vocab.ru.txt", "/zh-ru/bpe.ru","/zh-ru/vocab.zh.txt"};
    private static String[] enZhFiles = new String[] { "/en-zh/params.bin", "/en-zh/spm.en", "/en-zh/spm.zh", "/en-zh/vocab.en.txt","/en-zh/vocab.zh.txt","/en-zh/config.ini"};
    private static String[] frZhFiles = new String[] { "/fr-zh/config.ini","/fr-zh/bpe.fr","/fr-zh/bpe.zh" ,"/fr-zh/params.bin", "/fr-zh/vocab.fr.txt","/fr-zh/vocab.zh.txt"};
    private static String[] jaZhFiles = new String[] { "/ja-zh/config.ini","/ja-zh/params.bin", "/ja-zh/spm.ja", "/ja-zh/spm.zh","/ja-zh/vocab.ja.txt","/ja-zh/vocab.zh.txt"};
    private static String[] ruZhFiles = new String[] { "/ru-zh/bpe.zh","/ru-zh/params.bin", "/ru-zh/vocab.zh.txt" ,"/ru-zh/config.ini","/ru-zh/bpe.ru", "/ru-zh/vocab.ru.txt"};
    private static String[] hiZhFiles = new String[] { "/hi-zh/bpe.hi","/hi-zh/bpe.zh", "/hi-zh/config.ini", "/hi-zh/params.bin","/hi-zh/vocab.hi.txt", "/hi-zh/vocab.zh.txt"};
    private static String[] zhHiFiles = new String[] { "/zh-hi/bpe.hi","/zh-hi/bpe.zh", "/zh-hi/config.ini","/zh-hi/params.bin", "/zh-hi/vocab.hi.txt", "/zh-hi/vocab.zh.txt"};
    private static String[] enJaFiles = new String[] { "/en-ja/config.ini","/en-ja/params.bin","/en-ja/spm.en", "/en-ja/spm.ja", "/en-ja/vocab.en.txt","/en-ja/vocab.ja.txt"};
    private static String[] jaEnFiles = new String[] { "/ja-en/config.ini","/ja-en/params.bin","/ja-en/spm.en", "/ja-en/spm.ja", "/ja-en/vocab.en.txt","/ja-en/vocab.ja.txt"};
}
