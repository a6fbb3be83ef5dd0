package com.midenor.apps.ebookreader.utility;

/**
 * Integer user-type codes saved through SharedPrefs, plus the product ID that BillingHelper
 * matches against purchases.
 */
public class Const {

    public static int NewUser = 0;
    public static int FreeUser = 1;
    public static int PaidUser = 2;


    public static String Item_SKU_Product = "ebook_reader";
}
