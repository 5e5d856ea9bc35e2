// Stand-in for Play Billing's Purchase as shrunk name h (the first commit's interfaces use it); not served here.
package com.android.billingclient.api;

public class h {
}
