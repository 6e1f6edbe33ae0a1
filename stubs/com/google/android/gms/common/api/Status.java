// Stand-in for Play services Status: compile-only, never reached by the app.
package com.google.android.gms.common.api;

public class Status {
}
