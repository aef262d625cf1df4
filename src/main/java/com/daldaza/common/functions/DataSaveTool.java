/*
 * Stores string values by key in a private SharedPreferences file named "DataSave", reached
 * through a lazily created singleton. Reads open the preferences on each call, while writes share
 * one cached editor and commit after each change. The context comes from
 * ActivityBase.getContext(), so that context must be ready before any call.
 */
package com.daldaza.common.functions;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.daldaza.common.ActivityBase;

public class DataSaveTool{

    private static final String TAG=DataSaveTool.class.getSimpleName();

    private DataSaveTool(){}

    private static DataSaveTool instance;
    /**
     * Created on first use by getEditor and then reused by insert, delete and clear.
     */
    private SharedPreferences.Editor editor;

    public static DataSaveTool getInstance(){
        if (instance==null){
            instance=new DataSaveTool();
        }
        return instance;
    }


    public SharedPreferences getSaveDataTool(){
        return ActivityBase.getContext().getSharedPreferences("DataSave",Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getEditor(){

        if (editor==null){
            editor= getSaveDataTool().edit();
        }
        return editor;
    }


    /**
     * A key that was never written, or has since been deleted or cleared, reads as the empty
     * string.
     */
    public String query(String key){
        SharedPreferences saveData=getSaveDataTool();

        return saveData.getString(key,"");
    }


    public void insert(String key,String value){
        SharedPreferences.Editor editor= getEditor();

        editor.putString(key,value);

        editor.commit();
    }

    public void delete(String key){
        SharedPreferences.Editor editor= getEditor();

        editor.remove(key);

        editor.commit();
    }

    public void clear(){
        SharedPreferences.Editor editor= getEditor();


        editor.clear();

        editor.commit();
    }

    /**
     * The name is stored under the key "loadAd", so query("loadAd") reads it back.
     */
    public static void saveLoadAd(String adname){
        Log.d(TAG, "saveLoadAd:" + adname);
        getInstance().insert("loadAd",adname);

    }
}
