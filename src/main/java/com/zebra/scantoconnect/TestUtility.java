/*
 * Runs a scripted keyboard-emulation test through ZebraScannerKBEmulator. It reads comma-separated
 * byte lists from a text file in the public Downloads directory, one list per line. For each list
 * it types a numbered start marker, the list's key sequences framed by a fixed four-byte sequence,
 * and an end marker. A separate entry point appends one byte array as a comma-separated line to a
 * second file in the same directory.
 */
package com.zebra.scantoconnect;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TestUtility {
    private static final String STR_READ_FILE_NAME = "barcodes.txt";
    private static final String STR_WRITE_FILE_NAME = "barcodesWrite.txt";

    public static void CallCreateKeySequencesFromRawData(){
        // Fixed sequence sent twice at the start, before and after each file entry, after each end
        // marker, and once before the closing text.
        byte[] return_data = new byte[]{0x1,0x0,0x1,0xa};
        sendAsciiText("ADF Rule Automated test Start");
        ZebraScannerKBEmulator.sendKeys(ZebraScannerKBEmulator.createKeySequencesFromRawData(return_data));
        ZebraScannerKBEmulator.sendKeys(ZebraScannerKBEmulator.createKeySequencesFromRawData(return_data));

        ArrayList<byte[]> iarrList = ReadBarcodeDataFromFile();

        // An empty list, such as when the file is missing, still sends the start and end text with
        // no test blocks between them.
        for(int i=0;i<iarrList.size();i++){
            sendAsciiText("-- Test " + (i+1) + " Result Start --");
            ZebraScannerKBEmulator.sendKeys(ZebraScannerKBEmulator.createKeySequencesFromRawData(return_data));
            ZebraScannerKBEmulator.sendKeys(ZebraScannerKBEmulator.createKeySequencesFromRawData(iarrList.get(i)));
            ZebraScannerKBEmulator.sendKeys(ZebraScannerKBEmulator.createKeySequencesFromRawData(return_data));
            sendAsciiText("-- Test " + (i+1) + " Result End --");

            ZebraScannerKBEmulator.sendKeys(ZebraScannerKBEmulator.createKeySequencesFromRawData(return_data));

        }
        ZebraScannerKBEmulator.sendKeys(ZebraScannerKBEmulator.createKeySequencesFromRawData(return_data));
        sendAsciiText("ADF Rule Automated test End.");

    }

    private static ArrayList<byte[]> ReadBarcodeDataFromFile()
    {
        InputStream iFileStream = null;
        ArrayList<byte[]> iParseArrlist = new ArrayList<byte[]>();
        try {

            // The input and output files sit side by side in the shared Downloads folder under
            // different names.
            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File (sdCard.getPath(), STR_READ_FILE_NAME); // Objeto File

            iFileStream = new FileInputStream(file);// Flujo de bytes con los datos
            InputStreamReader is = new InputStreamReader(iFileStream);//Convierte a caracteres
            BufferedReader br = new BufferedReader(is);// se rellena con los datos
            String strLine = "";

            // At end of file readLine returns null and split then throws, which the catch absorbs,
            // so that exception ends the loop rather than the while test. A line such as
            // "1,0,1,10" becomes {1,0,1,10}; a value outside -128..127 makes parseByte throw,
            // keeping only the lines parsed before it.
            do{
                strLine = br.readLine();
                String[] strSplittedData = strLine.split(",");
                byte[] iarrByte = new byte[strSplittedData.length];
                for(int i = 0; i<strSplittedData.length; i++)
                    iarrByte[i] = Byte.parseByte(strSplittedData[i]);
                iParseArrlist.add(iarrByte);
                System.out.println(strLine);// Dato ya parseado a cadena
            }while(strLine != null);

        } catch (Exception ex) {
            // Reading stops at end of file or at the first unparsable line
        }finally {
            try {
                // The stream stays null if opening the file threw.
                if (iFileStream != null) {
                    iFileStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return iParseArrlist;
    }

    public static void WriteBarcodeDataToFile(byte[] data){
        ArrayList<byte[]> iarrList = ReadBarcodeDataFromFile();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Bytes are written as signed decimals, e.g. {-1,10} gives "-1,10", the same format
            // the reader parses.
            sb.append(data[i]);
            if (i != data.length - 1) {
                sb.append(",");
            }
        }
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File (sdCard.getPath(), STR_WRITE_FILE_NAME); // Objeto File

        try {
            // Append mode adds one line per call and creates the file if it is absent.
            FileWriter fileWriter = new FileWriter(file,true);
            fileWriter.append(sb.toString() + "\n");
            fileWriter.close();
        } catch (IOException e) {
            // Do nothing...
        }

    }

    /**
     * Sends each byte of the given text as an ASCII key code.
     */
    private static void sendAsciiText(String text)
    {
        // Uses the platform default charset, so a non-ASCII character may yield several bytes.
        byte[] textBytes = text.getBytes();
        for (byte b : textBytes) {
            com.zebra.scantoconnect.ZebraScannerKBEmulator.sendAsciiCode(b);
        }
    }


}
