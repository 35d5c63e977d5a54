/*
 * Mutable holder for a single resource id, filled by ImageLoader.getImageId.
 */
package jp.ralrerel.majan17;

class ImageId {
    int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void reset() {
    }
}
