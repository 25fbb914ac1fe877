/*
 * Holds the menu items sent by the web bridge and connects them to Android menus. setup replaces
 * the list from a JSON array of text/url objects, and add appends one item. configureMenu adds
 * titles in list order, and processMenuItem maps a chosen item back to its url.
 */
package com.elveren.utils;

import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class MenuObject {

    /**
     * Starts empty, so length is 0 and configureMenu adds nothing before setup or add.
     */
    private MenuItemData[] mList = { };

    public int length()
    {
        return mList.length;
    }

    /**
     * id must be in 0..length()-1, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public String commandAtIndex(int id)
    {
        return mList[id].getUrl();
    }

    /*
        Parse the JSON received from the WebBridge to
        update the menu object
     */
    public boolean setup(String json)
    {
        boolean result = false;

        try {
            mList = new Gson().fromJson(json, MenuItemData[].class);
            // JSON null or an empty string parse to null: no items.
            if (mList == null)
                mList = new MenuItemData[0];
            // On any parse failure the list is emptied and false is returned.
            result = true;
        } catch (Exception | Error e) {
            mList = new MenuItemData[0];
        }

        return result;
    }

    public void add(String sText, String sUrl)
    {
        // Grows the array by one per call; for example, length 2 becomes 3 with the new item last.
        mList = Arrays.copyOf(mList, mList.length + 1);
        mList[mList.length - 1] = new MenuItemData(sText, sUrl);
    }

    public void configureMenu(Menu menu)
    {
        for (MenuItemData i : mList)
            menu.add(i.getText());
    }

    public String processMenuItem(MenuItem item)
    {
        // Stays null when no item's text matches the title.
        String url = null;

        for (MenuItemData i : mList)
        {
            if (i.getText() == item.getTitle())
            {
                url = i.getUrl();
                break;
            }
        }

        return url;
    }

    public CharSequence[] getTitles()
    {
        // Same order as the list and configureMenu.
        CharSequence[] list = new CharSequence[mList.length];
        for (int i = 0; i < mList.length; i++)
            list[i] = mList[i].getText();

        return list;
    }

    public class MenuItemData {

        /**
         * Gson fills these fields from the JSON keys "text" and "url".
         */
        @SerializedName("text")
        private String mText;
        @SerializedName("url")
        private String mUrl;

        public MenuItemData(String sText, String sUrl)
        {
            mText = sText;
            mUrl = sUrl;
        }

        public String getText()
        {
            return mText;
        }

        public String getUrl()
        {
            return mUrl;
        }
    }
}
