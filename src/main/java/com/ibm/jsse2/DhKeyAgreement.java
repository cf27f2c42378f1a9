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
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars("")),
      xorToString(xorChars(""))};
   private static final Debug debug = Debug.getInstance(xorToString(xorChars("")));
   static final BigInteger DEFAULT_PRIME = new BigInteger(encodedStrings[18], 16);
   static final BigInteger DEFAULT_BASE = new BigInteger(encodedStrings[17], 16);
   static final BigInteger PRIME_3 = new BigInteger(encodedStrings[16], 16);
   static final BigInteger PRIME_4 = new BigInteger(encodedStrings[15], 16);
   static final BigInteger PRIME_5 = new BigInteger(encodedStrings[14], 16);
   static final BigInteger PRIME_6 = new BigInteger(encodedStrings[13], 16);
   static final BigInteger PRIME_7 = new BigInteger(encodedStrings[12], 16);
   static final BigInteger PRIME_8 = new BigInteger(encodedStrings[11], 16);
   static final BigInteger PRIME_9 = new BigInteger(encodedStrings[10], 16);
   private SecureRandom random;
   private BigInteger prime;
   private BigInteger base;
   private DHParameterSpec paramSpec;
   private PrivateKey privateKey;
   private BigInteger publicValue;

   DhKeyAgreement(boolean useAlternateGroup) {
      if (useAlternateGroup) {
         this.prime = PRIME_7;
         this.base = PRIME_8;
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
         Object unusedRef = null;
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
            unusedRef = null;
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
         Object unusedFactoryRef = null;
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
         Object unusedAgreementRef = null;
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
         byte[] secret = agreement.generateSecret();
         return secret;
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
