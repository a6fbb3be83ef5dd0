/*
 * Stand-in for part of com.github.axet.androidlibrary, which no registry here serves: only the
 * members this app calls, written from its callers.
 */
package com.github.axet.androidlibrary.net;

public class HttpClient {
}
