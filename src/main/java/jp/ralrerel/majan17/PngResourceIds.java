/*
 * Maps PNG asset names to drawable ids by exact string comparison. Any other name is passed on to
 * GifResourceIds, which makes this the single lookup ImageLoader uses for every image. A result of
 * -1 can come only from that fallback.
 */
package jp.ralrerel.majan17;

class PngResourceIds {
    /**
     * file_name must not be null, since equals is called on it.
     */
    public static int getPngResourceId(String file_name) {
        if (file_name.equals("AndBase.png"))
            return R.drawable.andbase;
        if (file_name.equals("AndYBase1.png"))
            return R.drawable.andybase1;
        if (file_name.equals("AndYBase2.png"))
            return R.drawable.andybase2;
        if (file_name.equals("AndLabel2.png"))
            return R.drawable.andlabel2;
        if (file_name.equals("AndLabel3.png"))
            return R.drawable.andlabel3;
        if (file_name.equals("AndLabel4.png"))
            return R.drawable.andlabel4;
        if (file_name.equals("AndEnter.png"))
            return R.drawable.andenter;
        if (file_name.equals("AndYLabel2.png"))
            return R.drawable.andylabel2;
        if (file_name.equals("AndYEnter.png"))
            return R.drawable.andyenter;
        if (file_name.equals("AndYMini.png"))
            return R.drawable.andymini;
        if (file_name.equals("AndType21.png"))
            return R.drawable.andtype21;
        if (file_name.equals("AndType22.png"))
            return R.drawable.andtype22;
        if (file_name.equals("AndType23.png"))
            return R.drawable.andtype23;

        // These names are matched only in their "-i2x" form. ImageLoader.loadImage builds that
        // form from the plain name, so "AndUp.png" becomes "AndUp-i2x.png", which matches here and
        // marks the image as having alpha.
        if (file_name.equals("AndMGames-i2x.png"))
            return R.drawable.andmgames_i2x;
        if (file_name.equals("AndPlane-i2x.png"))
            return R.drawable.andplane_i2x;
        if (file_name.equals("AndSplash-i2x.png"))
            return R.drawable.andsplash_i2x;

        if (file_name.equals("AndUp-i2x.png"))
            return R.drawable.andup_i2x;
        if (file_name.equals("AndDown-i2x.png"))
            return R.drawable.anddown_i2x;
        if (file_name.equals("AndLeft-i2x.png"))
            return R.drawable.andleft_i2x;
        if (file_name.equals("AndRight-i2x.png"))
            return R.drawable.andright_i2x;

        if (file_name.equals("AndYUp-i2x.png"))
            return R.drawable.andyup_i2x;
        if (file_name.equals("AndYDown-i2x.png"))
            return R.drawable.andydown_i2x;
        if (file_name.equals("AndYLeft-i2x.png"))
            return R.drawable.andyleft_i2x;
        if (file_name.equals("AndYRight-i2x.png"))
            return R.drawable.andyright_i2x;

        // Unmatched names, including GIF and .mld names, resolve through the GIF table.
        return GifResourceIds.getGifResourceId(file_name);
    }
}
