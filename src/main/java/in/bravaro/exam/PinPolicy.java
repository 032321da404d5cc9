/*
 * Checks that a PIN is exactly six ASCII digits and hashes it with PBKDF2-HMAC-SHA256 at 150,000
 * iterations and 256 bits, giving 64 lowercase hex characters; the caller supplies the salt.
 */
package in.bravaro.exam;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PinPolicy {
    static boolean valid(String pin){return pin!=null&&pin.matches("[0-9]{6}");}
    static String hash(String pin,byte[] salt)throws Exception{
        PBEKeySpec spec=new PBEKeySpec(pin.toCharArray(),salt,150000,256);
        try{
            byte[] digest=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
            StringBuilder out=new StringBuilder();
            // b&255 maps each signed byte to 0..255, so -1 prints as "ff".
            for(byte b:digest)out.append(String.format("%02x",b&255));
            return out.toString();
        }finally{spec.clearPassword();}
    }
}
