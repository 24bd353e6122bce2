package com.lorvalor.rainbow;

/** Marks an activity that may run before GDPR consent is given (it shows the consent wall itself). */
public interface GDPRConsentWallBypassActivity {
}
