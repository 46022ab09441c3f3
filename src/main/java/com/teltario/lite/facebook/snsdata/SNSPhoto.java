/*
 * Holds no fields or methods; the Facebook Photo class extends it.
 */
package com.teltario.lite.facebook.snsdata;

public class SNSPhoto {
}
