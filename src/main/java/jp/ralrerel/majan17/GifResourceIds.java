/*
 * Maps an asset file name to its compiled Android resource id by exact, case-sensitive string
 * comparison, returning -1 when nothing matches. PngResourceIds falls back to this lookup, so
 * ImageLoader reaches it for any name that is not a listed PNG.
 */
package jp.ralrerel.majan17;

class GifResourceIds {
    /**
     * file_name must not be null, since equals is called on it.
     */
    public static int getGifResourceId(String file_name) {
        if (file_name.equals("Base.gif"))
            return R.drawable.base;
        if (file_name.equals("Finger.gif"))
            return R.drawable.finger;
        if (file_name.equals("HaiAll.gif"))
            return R.drawable.haiall;
        if (file_name.equals("HaiPut.gif"))
            return R.drawable.haiput;
        if (file_name.equals("HaiPutU.gif"))
            return R.drawable.haiputu;
        if (file_name.equals("HaiTemochi.gif"))
            return R.drawable.haitemochi;
        if (file_name.equals("HaiTemochiT.gif"))
            return R.drawable.haitemochit;
        if (file_name.equals("Icon48.gif"))
            return R.drawable.icon48;
        // This is the only entry that yields a raw resource id rather than a drawable id.
        if (file_name.equals("Main.mld"))
            return R.raw.main;
        if (file_name.equals("Majans.gif"))
            return R.drawable.majans;
        if (file_name.equals("MenuArrow.gif"))
            return R.drawable.menuarrow;
        if (file_name.equals("Persons.gif"))
            return R.drawable.persons;
        if (file_name.equals("Reach.gif"))
            return R.drawable.reach;
        if (file_name.equals("RightArrow.gif"))
            return R.drawable.rightarrow;
        if (file_name.equals("String.gif"))
            return R.drawable.string;
        if (file_name.equals("Title.gif"))
            return R.drawable.title;

        // Only these five names have a high-resolution variant. ImageLoader tries the "-i2x" form
        // first and falls back to the plain name on -1.
        if (file_name.equals("Finger-i2x.gif"))
            return R.drawable.finger_i2x;
        if (file_name.equals("HaiAll-i2x.gif"))
            return R.drawable.haiall_i2x;
        if (file_name.equals("HaiPut-i2x.gif"))
            return R.drawable.haiput_i2x;
        if (file_name.equals("HaiPutU-i2x.gif"))
            return R.drawable.haiputu_i2x;
        if (file_name.equals("HaiTemochi-i2x.gif"))
            return R.drawable.haitemochi_i2x;

        // -1 is the not-found value that ImageLoader.loadImage tests for.
        return -1;
    }
}
