/*
 * Lowercase file extensions, without a leading dot, for each supported document format, plus
 * integer codes for file-type categories. FileTypeAll uses 0, apart from the category codes 1 to
 * 4.
 */
package com.midenor.apps.ebookreader.utility;

public class MainConstant {

    public static String FILE_TYPE_CBZ = "cbz";
    public static String FILE_TYPE_CBR = "cbr";
    public static String FILE_TYPE_EPUB = "epub";
    public static String FILE_TYPE_OEB = "oeb";
    public static String FILE_TYPE_DJVU = "djvu";
    public static String FILE_TYPE_AZW3 = "azw3";
    public static String FILE_TYPE_FB2 = "fb2";
    public static String FILE_TYPE_MOBI = "mobi";
    public static String FILE_TYPE_PRC = "prc";
    public static String FILE_TYPE_PDF = "pdf";
    public static String FILE_TYPE_RTF = "rtf";
    public static String FILE_TYPE_TXT = "txt";



    public static int FileTypeEbook = 1;
    public static int FileTypePDF = 2;
    public static int FileTypeRtf = 3;
    public static int FileTypeTxt = 4;
    public static int FileTypeAll = 0;




}
