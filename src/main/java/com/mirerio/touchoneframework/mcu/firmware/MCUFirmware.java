/*
 * Loads MCU firmware from two app assets: a version text file parsed into major, minor and
 * revision, and an Intel HEX text file whose data records are joined into one byte buffer. All
 * parsing happens in the constructor, which reads the version file first, then opens the hex file
 * and reads it line by line, sorting each line by its record-type characters. isFirmwareFileValid
 * reports the outcome. The buffer is set only when parsing succeeds, so callers of getBuffer and
 * getSize must check validity first.
 */
package com.mirerio.touchoneframework.mcu.firmware;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;

public class MCUFirmware {
    private static final String TAG = "MCUFirmware";
    //using this for storage of bootloader data
    private byte[] buffer;
    /**
     * Set only by the constructor; it is true only after an end-of-file record is reached with
     * every earlier data record well formed.
     */
    private boolean firmwareFileValid;
    private LineNumberReader bootloaderReader;
    /**
     * Address from the most recent extended-address record, or zero if none was seen.
     */
    private long bootloaderSegmentAddress;
    //Firmware version (Major, Minor, Revision)
    private int major, minor, revision;

    /**
     * Data payloads are appended in file order, whatever their addresses. Records of types other
     * than 00, 01 and 04 have no effect.
     */
    public MCUFirmware(Context context, String hexFileName, String verFileName ) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String line;
        byte[] newDataBlock;

        if(false==parseVerFile(context, verFileName)) {
            firmwareFileValid = false;
            return;
        }

        if(true==openHexFile(context, hexFileName)){
            firmwareFileValid = true;
        } else {
            firmwareFileValid = false;
            return;
        }

        for(;;){

            //Keep on reading till end of file
            line = readHexLine();

            // A file that ends, or hits a blank line, before any end-of-file record is rejected
            // here.
            if((line == null) || (line.isEmpty())) {
                firmwareFileValid = false;
                break;
            }

            if(isExtendedAddressFromHexString(line)) {
                // The record's two data bytes are the upper 16 bits of the address; for example,
                // data 1D00 is stored as 0x1D000000.
                byte[] upperAddress = getDataFromHexString(line);
                if ((upperAddress != null) && (upperAddress.length == 2)) {
                    bootloaderSegmentAddress = ((upperAddress[0] & 0xFFL) << 24) | ((upperAddress[1] & 0xFFL) << 16);
                }

                Log.d(TAG,"BL: Setting segment address:" + bootloaderSegmentAddress );
            }

            if(isGeneralFromHexString(line)) {

                //if this line contains data, append it to the buffer
                newDataBlock = getDataFromHexString(line);
                // A zero-length data record also counts as bad data, because getDataFromHexString
                // returns an empty array for it.
                if((newDataBlock != null) && ( newDataBlock.length != 0)) {
                    try {
                        bos.write(newDataBlock);
                    } catch (IOException e) {
                        firmwareFileValid = false;
                        e.printStackTrace();
                        break;
                    }
                }
                else
                {
                    // Bad data
                    firmwareFileValid = false;
                    break;
                }
            }

            // If end-of-file is found return with firmware valid flag.
            if(isEndOfFileFromHexString(line)){
                firmwareFileValid = true;
                break;
            }
        }

        // Every exit from the loop reaches this line, so the reader is closed whether or not
        // parsing succeeded.
        closeHexFile();
        if (true==firmwareFileValid){
            this.buffer = bos.toByteArray();
        }
    }

    private boolean closeHexFile(){
        try {
            bootloaderReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the four hex characters at positions 3 to 6 as an unsigned 16-bit value, or -1 for
     * null, for lines shorter than 11 characters, or for lines not starting with a colon. For
     * example, a field of 1A2B gives 26*256+43=6699.
     */
    public static int getAddressFromHexString(String hexString)
    {
        if (hexString == null)
            return -1;
        else if(hexString.length() < 11)
            return -1;
        else if(hexString.charAt(0) != ':')
            return -1;

        String addressCharString = hexString.substring(3,7);
        int len = (addressCharString == null) ? 0 :addressCharString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(addressCharString.charAt(i), 16) << 4)
                    + Character.digit(addressCharString.charAt(i+1), 16));
        }

        return 256 * (data[0]&0xFF) + (data[1]&0xFF);
    }

    /**
     * Decodes everything after the colon, then removes the byte count, the two address bytes and
     * the record type at the front, and the checksum at the end, leaving only the payload. The
     * line length must equal 11 plus two characters per data byte, so a 16-byte record needs 43
     * characters; any mismatch, including trailing whitespace, returns null.
     */
    public static byte[] getDataFromHexString(String hexString)
    {
        int numberOfBytes;
        if(hexString == null)
            return null;
        else if(hexString.length() < 11)
            return null;
        else if(hexString.charAt(0) != ':')
            return null;

        //Convert byte count to integer
        String byteCountString = hexString.substring(1, 3);
        numberOfBytes = ((Character.digit(byteCountString.charAt(0), 16) << 4) + Character.digit(byteCountString.charAt(1), 16)) & 0xFF;

        if(hexString.length() != ((numberOfBytes + 5) * 2 + 1)){
            return null;
        }

        String data = hexString.substring(1);
        int len = (data == null) ? 0 :data.length();
        byte[] rawData = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            rawData[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                    + Character.digit(data.charAt(i+1), 16));
        }

        return Arrays.copyOfRange(rawData, 4,rawData.length-1);
    }


    /**
     * The record type is read from characters 7 and 8; type 01 marks the end of the file.
     */
    private boolean isEndOfFileFromHexString(String hexString)
    {

        if(hexString == null)
            return false;
        else if(hexString.length() < 11)
            return false;
        else if(hexString.charAt(0) != ':')
            return false;

        if(hexString.charAt(7) == '0' && hexString.charAt(8) == '1')
            return true;
        else
            return false;
    }

    /**
     * Type 04 is the extended-address record whose data field sets bootloaderSegmentAddress.
     */
    private boolean isExtendedAddressFromHexString(String hexString)
    {

        if(hexString == null)
            return false;
        else if(hexString.length() < 11)
            return false;
        else if(hexString.charAt(0) != ':')
            return false;

        if(hexString.charAt(7) == '0' && hexString.charAt(8) == '4')
            return true;
        else
            return false;
    }

    /**
     * Type 00 is a data record, the only kind whose payload goes into the buffer.
     */
    private boolean isGeneralFromHexString(String hexString)
    {

        if(hexString == null)
            return false;
        else if(hexString.length() < 11)
            return false;
        else if(hexString.charAt(0) != ':')
            return false;

        if(hexString.charAt(7) == '0' && hexString.charAt(8) == '0')
            return true;
        else
            return false;
    }

    /**
     * Stores the reader in bootloaderReader for readHexLine and closeHexFile to use. A failure to
     * open the asset or to reset the stream returns false.
     */
    private boolean openHexFile(Context context, String hexFileName){
        InputStream is;
        try {
            is = context.getAssets().open(hexFileName);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        bootloaderReader = new LineNumberReader (new InputStreamReader(is));
        try {
            is.reset();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean parseVerFile(Context context, String verFileName){
        boolean success = false;
        try(InputStreamReader is = new InputStreamReader(context.getAssets().open(verFileName));
            BufferedReader br = new BufferedReader(is);) {
            String version = br.readLine();
            if ((null != version) && (!version.isEmpty())) {
                String[] versionArr = version.split("\\.");
                if(3 == versionArr.length) {
                    try {
                        major = Integer.parseInt(versionArr[0]);
                        minor = Integer.parseInt(versionArr[1]);
                        revision = Integer.parseInt(versionArr[2]);
                        success = true;
                    } catch (final NumberFormatException e) {
                        // malformed version, result stays false
                    }
                }
            }
        }catch( Exception e){
            Log.i(TAG,"Exception: " + e);
        }
        return success;
    }

    /**
     * Returns null on an I/O error as well as at the end of the stream, so the constructor treats
     * both as a missing end-of-file record.
     */
    private String readHexLine(){
        String rd;
        try {
            rd = bootloaderReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return rd;
    }

    /**
     * Returns a copy of up to remaining bytes starting at offset segementAdjust, cut off at the
     * end of the buffer. It returns null when the offset is negative or past the end, or when
     * nothing is left. With a 100-byte buffer, offset 90 and remaining 20 return bytes 90 to 99,
     * while offset 100 returns null.
     */
    public byte[] getBuffer(int segementAdjust, int remaining){
        if (0 > segementAdjust){
            return null;
        }
        if( segementAdjust > buffer.length){
            return null;
        }
        if((segementAdjust + remaining) > buffer.length){
            remaining = buffer.length - segementAdjust;
        }
        if(0 >= remaining){
            return null;
        }
        return Arrays.copyOfRange(this.buffer, segementAdjust, remaining + segementAdjust);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRevision() {
        return revision;
    }

    public long getSegmentAddress() {
        return bootloaderSegmentAddress;
    }

    /**
     * Like getBuffer, this needs valid firmware, because buffer stays null otherwise.
     */
    public long getSize() {
        return buffer.length;
    }

    public boolean isFirmwareFileValid(){
        return firmwareFileValid;
    }
}
