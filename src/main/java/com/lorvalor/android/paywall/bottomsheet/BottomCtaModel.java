package com.lorvalor.android.paywall.bottomsheet;

/** The bottom call-to-action sheet of the paywall config ("bottomCta"). */
public class BottomCtaModel {
    public boolean enabled;
    public String text;
    public String buttonText;
}
