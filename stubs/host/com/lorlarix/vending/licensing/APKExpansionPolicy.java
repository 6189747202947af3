package com.lorlarix.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the licence client's expansion-file policy (the licensing library can't be had). It
 * holds the expansion files a licensed answer would list, each as { name, size, url }; the
 * stand-in server never sends one, so the list stays as resetPolicy() leaves it.
 */
public class APKExpansionPolicy
{
    private final List<String[]> expansionFiles = new ArrayList<String[]>();

    /**
     * Ignores both arguments; the library's policy reads its saved answer back through them.
     */
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator)
    {
    }

    public void resetPolicy()
    {
        expansionFiles.clear();
    }

    public int getExpansionURLCount()
    {
        return expansionFiles.size();
    }

    public String getExpansionFileName(int index)
    {
        return expansionFiles.get(index)[0];
    }

    public long getExpansionFileSize(int index)
    {
        return Long.parseLong(expansionFiles.get(index)[1]);
    }

    public String getExpansionURL(int index)
    {
        return expansionFiles.get(index)[2];
    }
}
