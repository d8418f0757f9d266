/*
 * Static helpers for license handling: hex encoding and decoding of bytes, comparing and
 * Base64-decoding comma-separated server key lists, Java serialization to and from byte arrays,
 * big-endian short packing, yyyyMMdd date conversion, four-digit zero padding and byte array
 * equality. The methods share no mutable state, and each date method that formats or parses builds
 * its own SimpleDateFormat, so no formatter is shared. Serialization and date parsing failures are
 * printed rather than thrown, and callers see them as null, a bare Object or a zero timestamp.
 */
package dnw.srvlic.utils;

import dnw.srvlic.compatible.Version0ObjectInputStream;
import dnw.srvlic.crypto.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LicUtils {

    public final static String ENCODING = "UTF-8";
    public final static String SERNO_EXISTED_MARK = "!";
    /**
     * Separator for multi-key strings; String.split treats it as a regex, and a comma there
     * matches only the literal character.
     */
    public final static String COMMON_SEPERATE = ",";
    public final static int KEY_LEN_GAP = 5;
    public final static int KEY_LEN = 21;



    private static char[] upperChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static char[] lowerChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Decoding table where indexOf gives a digit's value; it holds only uppercase letters, which
     * is why hexToByteArray upper-cases its input first.
     */
    private static String hexString = "0123456789ABCDEF";

    public final static String byteToHexUpper(byte b) {
        // The >> operator binds tighter than &, so this is (b >> 4) & 0xf, and the mask discards
        // the sign extension of negative bytes. Example: (byte)0xA7 is -89, -89 >> 4 is -6, -6 &
        // 0xf is 10, giving 'A', while -89 & 0xf is 7, so the result is "A7".
        return "" + upperChars[0xf & b >> 4] + upperChars[b & 0xf];
    }

    public final static String byteToHexLower(byte b) {
        return "" + lowerChars[0xf & b >> 4] + lowerChars[b & 0xf];
    }

    /**
     * Two characters per byte in array order, so the result is twice the array length; an empty
     * array gives an empty string.
     */
    public final static String byteArrayToHexUpperStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(byteToHexUpper(b));
        }
        return sb.toString();
    }

    public final static String byteArrayToHexLowerStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(byteToHexLower(b));
        }
        return sb.toString();
    }
    
    /**
     * convert Hex String to byte array
     */
    public static byte[] hexToByteArray(String hex) {
        // Requires an even-length string, since an odd length makes charAt(i + 1) throw
        // StringIndexOutOfBoundsException on the last pair. Example: "1a" becomes "1A", and 1 << 4
        // | 10 writes the byte 0x1A.
        hex = hex.toUpperCase();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(hex.length() / 2);
        //将每2位16进制整数组装成一个字节
        for (int i = 0; i < hex.length(); i += 2) {
            baos.write((hexString.indexOf(hex.charAt(i)) << 4 | hexString.indexOf(hex.charAt(i + 1))));
        }
        return baos.toByteArray();
    }
    
    /**
     * This method is to compare two serverKey string, but the server keys may be
     * represented in different ways: with commas , or without them. This method
     * will convert key1 and key2 to the same format and compare them.
     *
     * This is the key format without comma:
     * (1) String key1 = "KEY_A";
     * (2) String key2 = "KEY_B";
     *
     * This is the key format with comma:
     * (3) String key3 = "KEY_A,KEY_B";
     * (4) String key4 = "KEY_B,KEY_A";
     *
     * @param serverKey1 (3) or (1) or (2) or (4)
     * @param serverKey2 one of the (3) or (1) or (2) or (4)
     * @return are these two serverKey string values the same or not
     */
    public static boolean compareServerKey(String serverKey1, String serverKey2) {
        // A null on either side yields false, even when both are null.
        if (serverKey1 == null || serverKey2 == null) {
            return false;
        }
        if (serverKey1.equals(serverKey2)) {
            return true;
        } else {
            // Splitting, sorting and joining without a separator makes the result independent of
            // key order: "KEY_B,KEY_A" and "KEY_A,KEY_B" both become "KEY_AKEY_B". A string
            // without commas splits to one element, so mixed forms are compared the same way.
            String[] serverKeyArray1 = serverKey1.split(COMMON_SEPERATE);
            String[] serverKeyArray2 = serverKey2.split(COMMON_SEPERATE);
            Arrays.sort(serverKeyArray1);
            Arrays.sort(serverKeyArray2);
            StringBuilder sb1 = new StringBuilder();
            for (String serverKeyStr1 : serverKeyArray1) {
                sb1.append(serverKeyStr1);
            }
            StringBuilder sb2 = new StringBuilder();
            for (String serverKeyStr2 : serverKeyArray2) {
                sb2.append(serverKeyStr2);
            }
            return sb1.toString().equals(sb2.toString());
        }

    }

    public static List<byte[]> resolveMultiServerKey(String serverKey) throws IOException {
        // Null or empty input gives null, not an empty list, so callers must check for it.
        if (serverKey == null || serverKey.length() == 0) {
            return null;
        }
        List<byte[]> serverKeyMD5List = new ArrayList<byte[]>();
        // Without a separator the whole string is decoded as one key, and the list has exactly one
        // entry.
        if (!serverKey.contains(COMMON_SEPERATE)) {
            serverKeyMD5List.add(Base64Coder.base64Decoder(serverKey));
            return serverKeyMD5List;
        } else {
            String[] serverKeyArray = serverKey.split(COMMON_SEPERATE);
            // Sorting the encoded strings makes the list order independent of the order in which
            // keys were written.
            Arrays.sort(serverKeyArray);
            for (int i = 0; i < serverKeyArray.length; i++) {
                String serverKeyStr = serverKeyArray[i];
                // Empty parts, such as those a leading comma or ",," produces, are skipped rather
                // than decoded.
                if (serverKeyStr != null && serverKeyStr.length() > 0) {
                    byte[] serverKeyStrByte = Base64Coder.base64Decoder(serverKeyStr);
                    serverKeyMD5List.add(serverKeyStrByte);
                }
            }
            return serverKeyMD5List;
        }
    }

    /**
     * Any exception, including NotSerializableException for an object that is not Serializable, is
     * printed and null is returned.
     */
    public static byte[] objectToBytes(Object obj) {
        byte[] newBytes = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);

            oo.writeObject(obj);

            // 将流序列化成byte数组
            newBytes = bo.toByteArray();

            bo.close();
            oo.close();
        } catch (Exception e) {
            System.out.println("translation" + e.getMessage());
            e.printStackTrace();
        }
        return newBytes;
    }

    public static Object bytesToObject(byte[] bytes) {
        // Starts as a plain Object so that on IOException or ClassNotFoundException the caller
        // gets this placeholder instead of null; a null check does not reveal failure.
        Object obj = new Object();
        ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
        try {
            ObjectInputStream oi = new Version0ObjectInputStream(bi);
            obj = oi.readObject();
            bi.close();
            oi.close();
        } catch (IOException e) {
            System.err.println("IOException happened when convert bytes to object.");
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            System.err.println("ClassNotFoundException happened when convert bytes to object.");
            e.printStackTrace();
        }
        return obj;
    }

    public static byte[] shortToByteArray(short s) {
        byte[] targets = new byte[2];
        for (int i = 0; i < targets.length; i++) {
            // Big-endian, high byte first. Example: 0x1234 gives offset 8 for i = 0, writing 0x12,
            // and offset 0 for i = 1, writing 0x34; the 0xff mask keeps one byte of the
            // sign-extended int.
            int offset = (targets.length - 1 - i) * 8;
            targets[i] = (byte) ((s >>> offset) & 0xff);
        }
        return targets;
    }

    public static Date stringToDate(String stringDay) {
        // Parses in the JVM default time zone with SimpleDateFormat's default lenient mode.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date resultDate = null;
        try {
            resultDate = sdf.parse(stringDay);
        } catch (ParseException e) {
            // The failure is only printed to standard error, and the method returns null.
            System.err.println("Wrong. Support Start Day [" + stringDay + "] can not be parsed as yyyyMMdd");
        }
        return resultDate;
    }

    public static long stringDateToTimestamp(String stringDay) {
        Date resultDate = stringToDate(stringDay);
        // An unparsable day maps to 0, the same value as the epoch instant.
        return (resultDate == null) ? 0 : resultDate.getTime();
    }

    public static String timestampToString(long timestamp) {
        // Uses the default time zone like stringToDate, so a day string survives
        // stringDateToTimestamp and back within the same zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date(timestamp));
    }

    public static String formatIntAs4(int number) {
        // The tens count decides how many zeros go in front: 7 has tens 0 and becomes "0007", 42
        // has tens 4 and becomes "0042", 999 has tens 99 and becomes "0999", and values from 1000
        // up are returned unpadded, so 12345 stays five digits.
        int tens = number / 10;
        if (tens < 1) {
            return "000" + number;
        }
        if (tens < 10) {
            return "00" + number;
        }
        if (tens < 100) {
            return "0" + number;
        }
        return "" + number;
    }

    public static boolean compareTwoBytesArr(byte[] byteArrA, byte[] byteArrB) {
        // Both arrays must be non-null; a null one throws NullPointerException on the length read.
        if (byteArrA.length != byteArrB.length) {
            return false;
        }
        for (int i = 0; i < byteArrA.length; i++) {
            if (byteArrA[i] != byteArrB[i]) {
                return false;
            }
        }
        return true;
    }
}
