/*
 * Checks in-app purchase data against an RSA signature. verifyPurchase rejects empty inputs, turns
 * the Base64 key text into an RSA public key with generatePublicKey, and passes that key to
 * verifySignature, which checks a SHA1withRSA signature over the signed string's bytes. When that
 * check passes, the final answer comes from isTampered, which runs further SHA1withRSA checks
 * using a key and values written into its own body. All methods are static and share no state.
 */
package kr.co.sysavan.ssiap.security;

import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class IabSecurity {
	
    private static final String TAG = "IABUtil/Security";    // IAB security에 관한 정보를 알려드립니다.

    /**
     * 주어진 Base64-encoded key으로  {@link PublicKey} 을(를) 생성합니다.
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException {@code encodedPublicKey} 의 디코딩에 실패하였거나, {@code encodedPublicKey} 가 유효한 공개키가 아닙니다.
     */	
	
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        // Decoding errors and malformed keys become IllegalArgumentException, which marks them as
        // bad input, while a missing RSA provider is wrapped in RuntimeException because no input
        // could succeed then.
        try {
            byte[] decodedKey = kr.co.sysavan.ssiap.security.Base64.decode(encodedPublicKey);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure, otherwise
            // InvalidKeySpecException is raised and mapped above.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    } // public static PublicKey generatePublicKey(String encodedPublicKey)
    
    
    /**
     * 구매 데이터 검증(verification)을 실시합니다.
     * @param base64PublicKey  in-app billing에 대한  Base64-encoded public key.
     * @param signedData  서명된 JSON string
     * @param signature 서명 값(signature)
     * @return 검증(verification)에 성공했다면  true를 그외엔 false를 반환해 드립니다.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // All three inputs are required; null or empty text in any of them returns false before
        // any key is built.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // A bad key makes generatePublicKey throw IllegalArgumentException, so that case leaves
        // this method as an exception rather than a false result.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verifySignature(key, signedData, signature);
    } // public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)

    
    
    /**
     * Security 레벨을 확인하여  {@link Signature} 검증(verification)을 실시합니다.
     * @param publicKey {@link PublicKey}.
     * @param signedData 서명된(signed) JSON string
     * @param signature signature to be verified.
     * @return 검증(verification)에 성공했다면  true를 그외엔 false를 반환해 드립니다.
     */    
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        String recommand = "SHA1withRSA"; 
        try {
            sig = Signature.getInstance(recommand);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset (UTF-8 on Android), so the signature must
            // have been made over that encoding of signedData.
            sig.update(signedData.getBytes());
            // The signature text is Base64-decoded here; a decode failure goes to the
            // Base64DecoderException branch and yields false.
            if (!sig.verify(kr.co.sysavan.ssiap.security.Base64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            // Only after the primary check passes does the result depend on isTampered, so a true
            // here requires isTampered to return true as well.
            return isTampered(signedData, signature);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
        }
        // Every caught exception is logged and falls through to this false.
        return false;
    
    } // public static boolean verifySignature(PublicKey publicKey, String signedData, String signature)

    
    
    /**
     * 내장된 공개키로 추가 서명 점검을 실시합니다.
     * @param signedData 서명된(signed) JSON string
     * @param signature signature to be verified.
     * @return 내장된 점검 서명이 올바르게 동작하고 signedData가 내장된 공개키로 검증되지 않으면 true, 그 외엔 false를 반환해 드립니다.
     */    
    public static boolean isTampered(String signedData, String signature) {

    	 String pkey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyk8GoQYySyank3TUe4qW+mmxliPIKaR7gFCGvNAZZhVGsfEpRCE4f0OMVtD/pRKWXdYeuOS+Nh46U/TkLZQxhP9pCeNfCWTyI4j6YuoPkWHSAWTjw0zsxXNacUq7YU+7y+6EHvklDGEiEbGDvSV1caGw8pBZbI23rPhXl32vhR0ucSf5grPu3sdqkCWmZPZFh53HJXG7sZW37YNhLMDbN/Mxq9zmwsGE0pn67d9T8oJN95ROGpNPvJ1yTTrCyMz59GgSxeWuIpdmB+5eY+bU5sIUeAB6k16GsKNZXG7MKDhFBQHp6w534doai5Qp/9UWeZ+V9WUdtKvn1BLwZS30gwIDAQAB";
         String pspm = "gorzldgkwlakffkrh";
         String psrau = "gorzldwhagkwlakfwl";
         String sraui = "qvRZaypLBIrvyRwJdVVs4PwQtXXaX3E/l9DZx117h7qAVArUG/419I3zPRYQwv4Qyhu9F6oFQkmHuVU0iiSzO0TTtrBW1sTMS3gvI5nTC+HdrYZOhbD/aWh/jtaRmkiRMX0O1nOGEE3AbP/+yrdEatHnLuys+pfhQyVeH1Q4rQ2dfNmNHtj1ZmGMe7D/MNPusSMTBQO9Vxy1E/wYg5w58cAu/08BbFhV4KayfSIJonRJd8U1gX7M+Pdie+qQUQ4HyDl1s4uvNGG/+b60nC/0oIujWuzSL4fBDHZ74fAm/J7DgLEczAfmkn61Pjywety1NzbrbQrJwIk9Yl6Uyf1CdQ==";

         // pk stays null if building the embedded key fails; initVerify then throws and the outer
         // catch makes the method return false.
         PublicKey pk = null;
         
		try {
			pk = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(kr.co.sysavan.ssiap.security.Base64.decode(pkey)));
		} catch (Exception e) {
		}         

		// Three checks run in order on one Signature object: pspm must verify against sraui, psrau
		// must not verify against sraui, and only then is signedData checked against signature
		// with the embedded key. True comes only when that last check fails; every other path, or
		// any exception, returns false.
		try {
            Signature sig2;
            sig2 = Signature.getInstance("SHA1withRSA");
            sig2.initVerify(pk);
                    
            sig2.update(pspm.getBytes());
            if (sig2.verify(kr.co.sysavan.ssiap.security.Base64.decode(sraui)))
            {
            	// initVerify resets the object so bytes fed by the previous update do not carry
            	// into the next check.
            	sig2.initVerify(pk);
                
                sig2.update(psrau.getBytes());
                if (!sig2.verify(kr.co.sysavan.ssiap.security.Base64.decode(sraui)))
                {
		            sig2.initVerify(pk);
		            sig2.update(signedData.getBytes());
		            if (!sig2.verify(kr.co.sysavan.ssiap.security.Base64.decode(signature))) {
		            	return true;
		            }
                }
            } 

		  } catch (Exception e) 
		  {
		  }

        return false;
    } // public static boolean isTampered(String signedData, String signature)    
    
} // public class IabSecurity
