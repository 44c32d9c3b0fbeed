/*
 * Decodes a public key from an embedded hex string once, through Serializer and PublicKey.decode,
 * when the class is initialized, and getCertificate hands that same instance to every caller.
 */
package app.lock.request;

import app.codec2.Serializer;
import app.crypto.PublicKey;
import java.nio.ByteBuffer;

/**
 * Holds a public key decoded from an embedded hex string.
 */
public final class CertHolder {

    /**
     * A failure while decoding here surfaces as an ExceptionInInitializerError the first time the
     * class is used.
     */
    private static final PublicKey certificate = PublicKey.decode( ByteBuffer.wrap( Serializer.decode("01DB0101223082011E300B06092A864886F70D0101010382010D00308201080282010100A6B0AE362EAA28A1153C2030BF093C285CA002B9A69A0D4F4F4CDAC2C11D2702F948F5DF32ABBF22A179038B492755123E1441338A64D6F9CF2C4EC2EAC10DBED7631FAE39FB1A94717D67684F5B10D4A1D13491F23A0EF8A74211BDCA83A05552FCA9A793412469E706F97B23DB3AF47EC30AF6E5661387B51C126C0C78D0A20E5DADAB291D1CA02F4DADFFBF9CF47594B8599E90E622C24D8587CB848A65AB1DCD87921CF8E6678E5BDA35472457E0D91111E04320A1289524E959FF40ED836CD8FC55C455A5F5B2F165A34E6EF5FBDEC7C4051950EBE35A8F9164D99397A61C3CD13CA9EDF381A34E7B1C97871223286C11812EF1649A7380BF3DD610F053020103")));

    public static PublicKey getCertificate() {
        return certificate;
    }
}
