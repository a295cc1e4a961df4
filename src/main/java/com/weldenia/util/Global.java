/*
 * Keeps a favourites list of Gson JSON strings in memory and writes the whole list to object.txt
 * in the files directory through Java serialization. It also converts between dp and px and turns
 * full-width characters into half-width ones. getDataMapList reloads from disk, replacing the
 * in-memory list. The add and delete methods change whatever list is in memory and then rewrite
 * the file. Matching compares the "id" field with ".0" stripped.
 */
package com.weldenia.util;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Global {
	public static int displayWidth;
	public static Map<?,?> globalDataMap;
	private static List<String> dataMapList = new ArrayList<String>();
	
	/**
	 * A missing file empties the list; any other read failure returns the previous in-memory list
	 * unchanged.
	 */
	public static List<String> getDataMapList(){
		
		ObjectInputStream in = null ; 
		try {
			File f = new File(Contants.OBJECT_URL);
			if(!f.exists()) f.mkdir();
			in = new ObjectInputStream(new FileInputStream(Contants.OBJECT_URL + "object.txt"));
			
			dataMapList = (List<String>)in.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			dataMapList = new ArrayList<String>();
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return dataMapList;
	}
	
	public static void setDataMapList(Context context,Map<?,?> dataMap){
		Gson gson = new Gson();
		String tempString = gson.toJson(dataMap);
		// Duplicates are judged by the exact JSON string, so a map with the same id but different
		// fields is added as another entry.
		if(!dataMapList.contains(tempString)){
			dataMapList.add(tempString);
		}

		ObjectOutputStream oos;
		try {
			File f = new File(Contants.OBJECT_URL);
			if(!f.exists()) f.mkdir();
			oos = new ObjectOutputStream(new FileOutputStream(Contants.OBJECT_URL + "object.txt"));
			oos.writeObject(dataMapList);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteDataMap(Map<?,?> dataMap){
		// Gson reads JSON numbers back as Double, so an id of 12 returns as "12.0"; stripping ".0"
		// makes both sides "12".
		String id = dataMap.get("id").toString().replace(".0", "");
		
		for (int i = 0; i < dataMapList.size(); i++) {
			// The stored entry's own id is compared, numeric or quoted; only the first hit is removed.
			if(id.equals(idOf(dataMapList.get(i)))){
				dataMapList.remove(i);
				
				ObjectOutputStream oos;
				try {
					oos = new ObjectOutputStream(new FileOutputStream(Contants.OBJECT_URL + "object.txt"));
					oos.writeObject(dataMapList);
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	/**
	 * Empties the memory list and overwrites the file with the empty list.
	 */
	public static void deleteAllDataMap(){
		dataMapList.clear();
		ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(Contants.OBJECT_URL + "object.txt"));
			oos.writeObject(dataMapList);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isFavDataMap(Map<?,?> dataMap){
		// Loads the stored list first, so a later setDataMapList keeps the favourites saved before.
		// A list row and the saved article differ in their other fields, so the id is compared.
		String id = dataMap.get("id").toString().replace(".0", "");
		for (String tempString : getDataMapList()) {
			if(id.equals(idOf(tempString))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses a stored entry back into a Map to read its id with the same normalisation.
	 */
	private static String idOf(String json){
		return new Gson().fromJson(json, Map.class).get("id").toString().replace(".0", "");
	}
	
	public boolean hasSdcard(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/** 
     * 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
    public static int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Adding 0.5 before truncation rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5, so 5.
        return (int) (dpValue * scale + 0.5f);  
    }  
  
    /** 
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
     */  
    public static int px2dip(Context context, float pxValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Example: 5 px at density 1.5 gives 3.33 + 0.5, truncated to 3.
        return (int) (pxValue / scale + 0.5f);  
    }  

    /** 
     * 全角转半角 
     */
    public static String ToDBC(String input) {
            // The ideographic space 12288 becomes an ASCII space. Full-width characters 65281 to
            // 65374 shift down by 65248 into 33 to 126, so full-width A (65313) becomes 65, 'A'.
            char[] c = input.toCharArray();

            for (int i = 0; i < c.length; i++) {

                    if (c[i] == 12288) {
                            c[i] = (char) 32;
                            continue;
                    }

                    if (c[i] > 65280 && c[i] < 65375)
                            c[i] = (char) (c[i] - 65248);
            }

            return new String(c);
    }
}
