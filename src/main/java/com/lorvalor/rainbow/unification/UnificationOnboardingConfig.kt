/*
 * Holds the onboarding dialog's texts, its dismiss flag, its show frequency and its learn-more
 * link. Identity is defined by value: equals, hashCode and toString all cover the same sixteen
 * fields, private ones included. UnificationPrefs reads frequencyInMinutes from the
 * application-wide instance to decide when the dialog is due again. Any field added later must be
 * added to all three methods, or equal configs could hash differently.
 */
package com.lorvalor.rainbow.unification

class UnificationOnboardingConfig {
    internal var title: String? = null
    internal var titleCompleted: String? = null
    internal var subTitle: String? = null
    internal var subTitleTombstone: String? = null
    internal var subTitleCompleted: String? = null
    internal var subTitleTombstoneCompleted: String? = null

    internal var ctaAccountOrSubAvailable: String? = null

    /**
     * This field is private, with no accessor shown, yet equals, hashCode and toString still
     * include it. Two configs can therefore differ only in this value.
     */
    private var ctaNoAccountNoSub: String? = null

    internal var ctaSecondaryIapNoAccount: String? = null

    internal var ctaButtonCompleted: String? = null

    private var ctaButtonAlreadySigned: String? = null

    private var ctaButtonNotSigned: String? = null

    private var footer: String? = null
    /**
     * Unlike the other fields, this one is public, so code outside the module can read and set it.
     */
    var nondismissable: Boolean = false
    /**
     * The time in minutes between dialog showings, read by
     * UnificationPrefs.shouldShowUnificationDialog. With the default 0, the dialog is due on every
     * check.
     */
    internal var frequencyInMinutes: Int = 0
    internal var learnMoreLink: String? = null

    /**
     * Checks each field in turn and returns false at the first mismatch. Null equals null, so two
     * freshly built configs are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnificationOnboardingConfig) return false

        if (title != other.title) return false
        if (titleCompleted != other.titleCompleted) return false
        if (subTitle != other.subTitle) return false
        if (subTitleTombstone != other.subTitleTombstone) return false
        if (subTitleCompleted != other.subTitleCompleted) return false
        if (subTitleTombstoneCompleted != other.subTitleTombstoneCompleted) return false
        if (footer != other.footer) return false
        if (ctaButtonAlreadySigned != other.ctaButtonAlreadySigned) return false
        if (ctaButtonNotSigned != other.ctaButtonNotSigned) return false
        if (ctaButtonCompleted != other.ctaButtonCompleted) return false
        if (ctaAccountOrSubAvailable != other.ctaAccountOrSubAvailable) return false
        if (ctaNoAccountNoSub != other.ctaNoAccountNoSub) return false
        if (ctaSecondaryIapNoAccount != other.ctaSecondaryIapNoAccount) return false
        if (nondismissable != other.nondismissable) return false
        if (frequencyInMinutes != other.frequencyInMinutes) return false
        if (learnMoreLink != other.learnMoreLink) return false

        return true
    }

    /**
     * Folds the same sixteen fields as equals, in the same order. Each step multiplies by 31, a
     * null string adds 0 and the boolean adds 1 or 0. For example, if title is "a" (hash 97) and
     * every other field is at its default, the result is 97 multiplied by 31 fifteen times,
     * wrapping on Int overflow.
     */
    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        result = 31 * result + (titleCompleted?.hashCode() ?: 0)
        result = 31 * result + (subTitle?.hashCode() ?: 0)
        result = 31 * result + (subTitleTombstone?.hashCode() ?: 0)
        result = 31 * result + (subTitleCompleted?.hashCode() ?: 0)
        result = 31 * result + (subTitleTombstoneCompleted?.hashCode() ?: 0)
        result = 31 * result + (footer?.hashCode() ?: 0)
        result = 31 * result + (ctaButtonAlreadySigned?.hashCode() ?: 0)
        result = 31 * result + (ctaButtonNotSigned?.hashCode() ?: 0)
        result = 31 * result + (ctaButtonCompleted?.hashCode() ?: 0)
        result = 31 * result + (ctaAccountOrSubAvailable?.hashCode() ?: 0)
        result = 31 * result + (ctaNoAccountNoSub?.hashCode() ?: 0)
        result = 31 * result + (ctaSecondaryIapNoAccount?.hashCode() ?: 0)
        result = 31 * result + (if (nondismissable) 1 else 0)
        result = 31 * result + frequencyInMinutes
        result = 31 * result + (learnMoreLink?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every field, the private ones too, so a log of this value shows all texts and the
     * link.
     */
    override fun toString(): String {
        return "UnificationOnboardingConfig(title=$title, titleCompleted=$titleCompleted, subTitle=$subTitle, subTitleTombstone=$subTitleTombstone, subTitleCompleted=$subTitleCompleted, subTitleTombstoneCompleted=$subTitleTombstoneCompleted, footer=$footer, ctaButtonAlreadySigned=$ctaButtonAlreadySigned, ctaButtonNotSigned=$ctaButtonNotSigned, ctaButtonCompleted=$ctaButtonCompleted, ctaAccountOrSubAvailable=$ctaAccountOrSubAvailable, ctaNoAccountNoSub=$ctaNoAccountNoSub, ctaSecondaryIapNoAccount=$ctaSecondaryIapNoAccount, nondismissable=$nondismissable, frequencyInMinutes=$frequencyInMinutes, learnMoreLink=$learnMoreLink)"
    }
}
