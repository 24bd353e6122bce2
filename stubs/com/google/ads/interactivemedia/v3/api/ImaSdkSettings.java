// Stand-in for the IMA SDK's ImaSdkSettings (not served by Maven Central).
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
}
