/*
 * Each store writes one of four value fields and rebuilds checksum. The checksum is the 32-digit
 * MD5 hex of the value text, a fixed string and a random salt, followed by ":" and the value text
 * again. Reads return the field, first checking it against checksum with a chance of one in
 * chance. Only one checksum and one salt exist, so a value must be read back as the same type it
 * was last stored as.
 */
package com.melvirex.dragonoverseer;

import java.util.concurrent.ThreadLocalRandom;

//keeps a value together with a salted hash and exits when they no longer match
//(storing and checking are synchronized: a game loop and the UI thread share these values)
public class SecureVar {
    int intValue;
    float floatValue;
    String stringValue;
    boolean boolValue;
    ThreadLocalRandom random;
    private int salt;
    private String checksum;

    public SecureVar(float value) {
        intValue = 0;
        floatValue = 0f;
        stringValue = "";
        boolValue = false;
        random = ThreadLocalRandom.current();
        storeFloat(value);
    }

    public SecureVar(int value) {
        intValue = 0;
        floatValue = 0f;
        stringValue = "";
        boolValue = false;
        random = ThreadLocalRandom.current();
        storeInt(value);
    }

    public SecureVar(String value) {
        intValue = 0;
        floatValue = 0f;
        stringValue = "";
        boolValue = false;
        random = ThreadLocalRandom.current();
        storeString(value);
    }

    public SecureVar(boolean value) {
        intValue = 0;
        floatValue = 0f;
        stringValue = "";
        boolValue = false;
        random = ThreadLocalRandom.current();
        storeBoolean(value);
    }

    //----------------------------Reading?----------------------------

    public int readInt(int chance) {
        // A chance of 1 always checks, a chance of 5 checks on about one read in five, and 0 or
        // less never checks.
        if ((chance == 1) || ((chance > 1) && (random.nextInt(chance) == 0))) {
            verifyType("int");
        }
        return intValue;
    }

    public int readIntRandom(int chance) {
        if ((chance == 1) || ((chance > 1) && (random.nextInt(chance) == 0))) {
            verifyTypeAgain("int");
        }
        return intValue;
    }

    public float readFloat(int chance) {
        if ((chance == 1) || ((chance > 1) && (random.nextInt(chance) == 0))) {
            verifyType("float");
        }
        return floatValue;
    }

    public float readFloatRandom(int chance) {
        if ((chance == 1) || ((chance > 1) && (random.nextInt(chance) == 0))) {
            verifyTypeAgain("float");
        }
        return floatValue;
    }

    public String readString(int chance) {
        if ((chance == 1) || ((chance > 1) && (random.nextInt(chance) == 0))) {
            verifyType("String");
        }
        return stringValue;
    }

    public boolean readBoolean(int chance) {
        if ((chance == 1) || ((chance > 1) && (random.nextInt(chance) == 0))) {
            verifyType("boolean");
        }
        return boolValue;
    }

    public boolean readBooleanRandom(int chance) {
        if ((chance == 1) || ((chance > 1) && (random.nextInt(chance) == 0))) {
            verifyTypeAgain("boolean");
        }
        return boolValue;
    }



    //-----------------------------writing?-----------------------------

    public synchronized void addInt(int amount) {
        // Forces a check before adding. Because this method is synchronized, no other synchronized
        // store can run between the read and the store.
        setInt(readIntRandom(1)+amount);
    }

    public synchronized void addFloat(float amount) {
        setFloat(readFloatRandom(1)+amount);
    }

    //------------------------------Storing-----------------------------

    public synchronized void storeInt(int value) {
        // The salt falls in 100..611; value, salt and checksum change together under the same lock
        // that verifyType takes.
        salt = random.nextInt(512) + 100;
        checksum = Md5Util.md5(value + "$DatsiK$5yndrome" + salt) + ":" + String.valueOf(value);
        intValue = value;
    }

    public synchronized void storeFloat(float float1) {
        // Truncates toward zero to three decimals before storing: 1.23456 becomes 1.234 and
        // -1.23456 becomes -1.234.
        float rounded = (float) (float1 < 0 ? Math.ceil(float1 * 1000) : Math.floor(float1 * 1000)) / 1000;
        salt = random.nextInt(512) + 100;
        checksum = Md5Util.md5(rounded + "$DatsiK$5yndrome" + salt) + ":" + String.valueOf(rounded);
        floatValue = rounded;
    }

    public synchronized void storeString(String value) {

        salt = random.nextInt(512) + 100;
        checksum = Md5Util.md5(value + "$DatsiK$5yndrome" + salt) + ":" + value;
        // A null value is stored as the text "null", which matches what the checksum recorded.
        stringValue = String.valueOf(value);
    }

    public synchronized void storeBoolean(boolean value) {
        salt = random.nextInt(512) + 100;
        checksum = Md5Util.md5(value + "$DatsiK$5yndrome" + salt) + ":" + String.valueOf(value);
        boolValue = value;
    }

    //------------------------------Setting-----------------------------


    public void setInt(int value) {
        storeInt(value);
    }

    public void setFloat(float float1) {
        storeFloat(float1);
    }

    public void setBoolean(boolean value) {
        storeBoolean(value);
    }
    //----------------------------Verifying-----------------------------

    public synchronized boolean verifyType(String type) {
        // The stored value text starts at index 33, after the 32 hex digits and the colon. The
        // hash is redone from that text and the current salt, and it must match the front of
        // checksum.
        String hash = Md5Util.md5(checksum.substring(33) + "$DatsiK$5yndrome" + salt);

        if (checksum.startsWith(hash)) {
            if (type.equals("int")) {
                int t = Integer.parseInt(checksum.substring(33));

                // Each branch then compares the recorded text with the live field, so changing the
                // field alone fails the check.
                if (t == (Integer.valueOf(intValue))) {
                    return true;
                }
            } else if (type.equals("float")) {
                float t = Float.parseFloat(checksum.substring(33));
                if (t == (Float.valueOf(floatValue))) {
                    return true;
                }
            } else if (String.valueOf(type).equals("String")) {
                String t = String.valueOf(checksum.substring(33));
                if (t.equals(String.valueOf(stringValue))) {
                    return true;
                }
            } else if (type.equals("boolean")) {
                Boolean t = Boolean.valueOf(checksum.substring(33));
                if (t == (Boolean.valueOf(boolValue))) {
                    return true;
                }
            }
        }

        DebugLog.logVerbose("VarType SecurityFail:", type);
        // Any mismatch or unknown type name ends the process with status 1, so the return below is
        // never reached.
        System.exit(1);
        return false;
    }

    public boolean verifyTypeAgain(String type) {
        return verifyType(type);
    }


}//class
