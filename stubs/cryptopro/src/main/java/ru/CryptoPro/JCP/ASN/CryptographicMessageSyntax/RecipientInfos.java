package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS RecipientInfos, a SET OF RecipientInfo.
 */
public class RecipientInfos extends SetOf<RecipientInfo> {

    public RecipientInfos() {
        super(RecipientInfo.class, 0);
    }

    public RecipientInfos(int size) {
        super(RecipientInfo.class, size);
    }
}
