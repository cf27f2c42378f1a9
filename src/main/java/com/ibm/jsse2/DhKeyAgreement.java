package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DhKeyAgreement {
   private static String[] encodedStrings = new String[]{
      xorToString(xorChars("[J\u000fk+fDNC:ppV\u0000(mmB\u0000")),
      xorToString(xorChars("[J\u000fk+fCHR+zoJN:?d]O#?")),
      xorToString(xorChars("\\mZL*?l@Tn|mBP;kg\u000fT&z\"khnljNR+{\"\\E-mg[")),
      xorToString(xorChars("[J")),
      xorToString(xorChars("ig]B!lg")),
      xorToString(xorChars("[J\u000fk+fCHR+zoJN:?kAI:vcCI=zf\u000fB7?")),
      xorToString(xorChars("LwAj\rZ")),
      xorToString(xorChars("[J\u000fk+fRNI<XgAE<~v@RnvlFT'~nFS+{\"MYn")),
      xorToString(xorChars("\\mZL*?l@TnxgAE<~vJ\u0000/?Fg\u0000%z{\u000fP/vp")),
      xorToString(xorChars("[J\u000fk+fRNI<XgAE<~v@Rnyp@Mn")),
      xorToString(xorChars("c")),
      xorToString(xorChars("c")),
      xorToString(xorChars("YDif\u0008YDif\u0008YDif\u0008YA\u0016\u0010\u0008[Cn\u0012|.4\u0017c|,6l\u0014\r)4\u001d\u0018\u000c'2kc\u007f\\F\u001e\u0012w/0\u001be~':n\u0016y\\A\u0018\u0014~-2mb\u000b^4\u001cb\u007f,;m\u0012|*3\u001ba~'5\u0016\u0018\u000b,6\u001f\u0014\n[Gi\u0019{.;m\u0013\r[1n\u0014}.@\u001c\u0010|]2n\u0016\nY0\u001af\u007f+1\u0018\u0014\u0008Z3\u001c\u0015x[4k\u0015\u007f\\0\u001b\u0015\u000b+:\u001ab{(4\u0019\u0012{Z5jcxY6\u001bcz-G\u0016ax,5jdx]2mf\u0008*Am\u0016\u0008+2\u0019byZFje}'4mf\u000c*C\u0017\u0019wYC\u001aa\u000b&D\u001d\u0014\u007f.5l\u0014\u000c.Dj\u0016z&0\u0017\u0016x*3jc\u000b+7m\u0013\n\\0\u001f\u0010y\\@\u0017a\u007f)1mf~*;\u0017d\u000f+:\u001c\u0016\u007f\\7\u001ad}&C\u0019\u0019\u007f)1iavYF\u001d\u0014\rY7i\u0018})7\u001ad|,Fla}^F\u0016\u0016\u007f\\4\u001df}*4\u001d\u0010v*7\u001db\u000c&Gk\u0015|&2\u0018\u0017~&4\u0016\u0016x[4\u0018\u0010\r,7\u001bez^@l\u0019v/6i\u0011y+4l\u0010v\\C\u001e\u0018|.5l\u0013|&2\u001aez)0j\u0013x\\G\u001cb\u000b,;j\u0017y-A\u001e\u0018~Z:\u0019\u0010}&@\u001d\u0017v,C\u001de\r/5n\u0012vY@\u001ac{*Fi\u0010xY6l\u0015|\\;ke|]Amfx&7\u001a\u0018\u007f(3\u0017\u0013w&7\u001b\u0019y\\Gn\u0019{)Cj\u0015\u007f*F\u001d\u0012x.:\u0016\u0018\u0008^2\u001a\u0011~.7\u0018\u0012vZ7n\u0018\u000f^Anax'Dif\u0008YDif\u0008YDif\u0008YD")),
      xorToString(xorChars("c")),
      xorToString(xorChars("YDif\u0008YDif\u0008YDif\u0008YA\u0016\u0010\u0008[Cn\u0012|.4\u0017c|,6l\u0014\r)4\u001d\u0018\u000c'2kc\u007f\\F\u001e\u0012w/0\u001be~':n\u0016y\\A\u0018\u0014~-2mb\u000b^4\u001cb\u007f,;m\u0012|*3\u001ba~'5\u0016\u0018\u000b,6\u001f\u0014\n[Gi\u0019{.;m\u0013\r[1n\u0014}.@\u001c\u0010|]2n\u0016\nY0\u001af\u007f+1\u0018\u0014\u0008Z3\u001c\u0015x[4k\u0015\u007f\\0\u001b\u0015\u000b+:\u001ab{(4\u0019\u0012{Z5jcxY6\u001bcz-G\u0016ax,5jdx]2mf\u0008*Am\u0016\u0008+2\u0019byZFje}'4mf\u000c*C\u0017\u0019wYC\u001aa\u000b&D\u001d\u0014\u007f.5l\u0014\u000c.Dj\u0016z&0\u0017\u0016x*3jc\u000b+7m\u0013\n\\0\u001f\u0010y\\@\u0017a\u007f)1mf~*;\u0017d\u000f+:\u001c\u0016\u007f\\7\u001ad}&C\u0019\u0019\u007f)1iavYF\u001d\u0014\rY7i\u0018})7\u001ad|,Fla}^F\u0016\u0016\u007f\\4\u001df}*4\u001d\u0010v*7\u001db\u000c&Gk\u0015|&2\u0018\u0017~&4\u0016\u0016x[4\u0018\u0010\r,7\u001bez^@l\u0019v/6i\u0011y+4l\u0010v\\C\u001d\u0013y,0\u0018f\u0008YDif\u0008YDif\u0008YDif")),
      xorToString(xorChars("c")),
      xorToString(xorChars("YDif\u0008YDif\u0008YDif\u0008YA\u0016\u0010\u0008[Cn\u0012|.4\u0017c|,6l\u0014\r)4\u001d\u0018\u000c'2kc\u007f\\F\u001e\u0012w/0\u001be~':n\u0016y\\A\u0018\u0014~-2mb\u000b^4\u001cb\u007f,;m\u0012|*3\u001ba~'5\u0016\u0018\u000b,6\u001f\u0014\n[Gi\u0019{.;m\u0013\r[1n\u0014}.@\u001c\u0010|]2n\u0016\nY0\u001af\u007f+1\u0018\u0014\u0008Z3\u001c\u0015x[4k\u0015\u007f\\0\u001b\u0015\u000b+:\u001ab{(4\u0019\u0012{Z5jcxY6\u001bcz-G\u0016ax,C\u001c\u0016|/Dif\u0008YDif\u0008YDif\u0008YD")),
      xorToString(xorChars("c")),
      xorToString(xorChars("YDif\u0008YDif\u0008YDif\u0008YA\u0016\u0010\u0008[Cn\u0012|.4\u0017c|,6l\u0014\r)4\u001d\u0018\u000c'2kc\u007f\\F\u001e\u0012w/0\u001be~':n\u0016y\\A\u0018\u0014~-2mb\u000b^4\u001cb\u007f,;m\u0012|*3\u001ba~'5\u0016\u0018\u000b,6\u001f\u0014\n[Gi\u0019{.;m\u0013\r[1n\u0014}.@\u001c\u0010|]2n\u0016\nY0\u001af\u007f+1\u0018\u0014\u0008Z3\u001c\u0015x[4k\u0015\u007f\\0\u001b\u0015\u000b+:\u001ab{(4\u0019\u0012{Z5jcxY6\u001bcz-G\u0016ax,5jdx]2mf\u0008*Am\u0016\u0008+2\u0019byZFje}'4mf\u000c*C\u0017\u0019wYC\u001aa\u000b&D\u001d\u0014\u007f.5l\u0014\u000c.Dj\u0016z&0\u0017\u0016x*3jc\u000b)7\u001c\u0018\u007fYDif\u0008YDif\u0008YDif\u0008Y"))};
   private static final Debug debug = Debug.getInstance(xorToString(xorChars("lqC")));
   static final BigInteger DEFAULT_PRIME = new BigInteger(encodedStrings[18], 16);
   static final BigInteger DEFAULT_BASE = new BigInteger(encodedStrings[17], 16);
   static final BigInteger PRIME_3 = new BigInteger(encodedStrings[16], 16);
   static final BigInteger PRIME_4 = new BigInteger(encodedStrings[15], 16);
   static final BigInteger PRIME_5 = new BigInteger(encodedStrings[14], 16);
   static final BigInteger PRIME_6 = new BigInteger(encodedStrings[13], 16);
   static final BigInteger ALTERNATE_PRIME = new BigInteger(encodedStrings[12], 16);
   static final BigInteger ALTERNATE_BASE = new BigInteger(encodedStrings[11], 16);
   static final BigInteger PRIME_9 = new BigInteger(encodedStrings[10], 16);
   private SecureRandom random;
   private BigInteger prime;
   private BigInteger base;
   private DHParameterSpec paramSpec;
   private PrivateKey privateKey;
   private BigInteger publicValue;

   DhKeyAgreement(boolean useAlternateGroup) {
      if (useAlternateGroup) {
         this.prime = ALTERNATE_PRIME;
         this.base = ALTERNATE_BASE;
      } else {
         this.prime = DEFAULT_PRIME;
         this.base = DEFAULT_BASE;
      }

   }

   DhKeyAgreement(BigInteger prime, BigInteger base) {
      this.prime = prime;
      this.base = base;
   }

   BigInteger getPrime() {
      return this.prime;
   }

   BigInteger getBase() {
      return this.base;
   }

   void generateKeyPair(SecureRandom random, int keySize) {
      try {
         if (keySize != 512) {
            keySize = this.prime.bitLength();
         }

         DHParameterSpec spec = new DHParameterSpec(this.prime, this.base, keySize);
         KeyPairGenerator generator;
         if (ProviderSettings.useNamedProvider()) {
            generator = KeyPairGenerator.getInstance(encodedStrings[3], encodedStrings[6]);
         } else {
            generator = KeyPairGenerator.getInstance(encodedStrings[3]);
         }

         if (debug != null && Debug.isOn(encodedStrings[4])) {
            System.out.println(encodedStrings[9] + generator.getProvider());
         }

         generator.initialize(spec);
         if (debug != null && Debug.isOn(encodedStrings[4])) {
            System.out.println(encodedStrings[7] + generator.getProvider());
         }

         KeyPair pair = generator.generateKeyPair();
         this.privateKey = pair.getPrivate();
         PublicKey publicKey = pair.getPublic();
         if (publicKey instanceof DHPublicKey) {
            this.publicValue = ((DHPublicKey)publicKey).getY();
         } else {
            KeyFactory keyFactory;
            if (ProviderSettings.useNamedProvider()) {
               keyFactory = KeyFactory.getInstance(encodedStrings[3], encodedStrings[6]);
            } else {
               keyFactory = KeyFactory.getInstance(encodedStrings[3], generator.getProvider());
            }

            if (debug != null && Debug.isOn(encodedStrings[4])) {
               System.out.println(encodedStrings[0] + keyFactory.getProvider());
            }

            DHPublicKeySpec keySpec = keyFactory.getKeySpec(publicKey, DHPublicKeySpec.class);
            this.publicValue = keySpec.getY();
         }

      } catch (GeneralSecurityException e) {
         throw new RuntimeException(encodedStrings[8], e);
      }
   }

   BigInteger getPublicValue() {
      return this.publicValue;
   }

   byte[] computeSharedSecret(BigInteger peerPublicValue) {
      try {
         KeyFactory keyFactory;
         if (ProviderSettings.useNamedProvider()) {
            keyFactory = KeyFactory.getInstance(encodedStrings[3], encodedStrings[6]);
         } else {
            keyFactory = KeyFactory.getInstance(encodedStrings[3]);
         }

         if (debug != null && Debug.isOn(encodedStrings[4])) {
            System.out.println(encodedStrings[0] + keyFactory.getProvider());
         }

         PublicKey peerKey = keyFactory.generatePublic(new DHPublicKeySpec(peerPublicValue, this.prime, this.base));
         KeyAgreement agreement;
         if (ProviderSettings.useNamedProvider()) {
            agreement = KeyAgreement.getInstance(encodedStrings[3], encodedStrings[6]);
         } else {
            agreement = KeyAgreement.getInstance(encodedStrings[3]);
         }

         if (debug != null && Debug.isOn(encodedStrings[4])) {
            System.out.println(encodedStrings[1] + agreement.getProvider());
         }

         agreement.init(this.privateKey);
         if (debug != null && Debug.isOn(encodedStrings[4])) {
            System.out.println(encodedStrings[5] + agreement.getProvider());
         }

         agreement.doPhase(peerKey, true);
         return agreement.generateSecret();
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(encodedStrings[2], e);
      }
   }

   // First decoding step of an obfuscated string constant: single-character strings get their one character unmasked
   private static char[] xorChars(String encoded) {
      char[] chars = encoded.toCharArray();
      if (chars.length >= 2) {
         return chars;
      } else {
         chars[0] ^= 'N';
         return chars;
      }
   }

   // Second decoding step: XORs every character with a repeating five-value key
   private static String xorToString(char[] chars) {
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         chars[index] = (char)(chars[index] ^ switch(index % 5) {
            case 0 -> 31;
            case 1 -> 2;
            case 2 -> 47;
            case 3 -> 32;
            default -> 78;
         });
      }

      return new String(chars).intern();
   }
}
