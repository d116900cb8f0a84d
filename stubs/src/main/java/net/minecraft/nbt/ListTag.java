package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's {@code ListTag}: a real NBT list whose elements share one type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** The element type id ({@link Tag#TAG_END} while empty). */
    public int getElementType() {
        return list.isEmpty() ? TAG_END : type;
    }

    private Tag check(Tag tag) {
        if (!list.isEmpty() && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        type = tag.getId();
        return tag;
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag tag) {
        // Swapping the only element for another type is allowed; Minecraft rejects it.
        if (list.size() == 1) {
            type = tag.getId();
        }
        return list.set(i, list.size() == 1 ? tag : check(tag));
    }

    @Override
    public void add(int i, Tag tag) {
        list.add(i, check(tag));
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) {
            return "";
        }
        Tag t = list.get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    /**
     * Converts any numeric element; Minecraft's getInt, getFloat and getDouble give 0 unless the
     * element has exactly that type.
     */
    private double num(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsDouble() : 0;
    }

    public int getInt(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public float getFloat(int i) {
        return (float) num(i);
    }

    public double getDouble(int i) {
        return num(i);
    }

    @Override
    public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) {
            c.add(t.copy());
        }
        return c;
    }

    @Override
    public String getAsString() {
        return toString();
    }
}
