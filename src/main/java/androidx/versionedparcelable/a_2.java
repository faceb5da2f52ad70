package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

/**
 * Parcel-backed VersionedParcel. Each field is laid out as [size int][field id int][payload], and
 * size counts from the start of the size int, so it includes the 8 header bytes.
 */
class a_2 extends VersionedParcel {
    private int j;
    private int i = -1;
    private int k = -1;
    private final int g;
    private final String h;
    private final Parcel e;
    private final SparseIntArray d;
    private final int f;

    a_2(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new n.a_2<String, Method>(), new n.a_2<String, Method>(), new n.a_2<String, Class>());
    }

    /**
     * Reads and writes are confined to [start, end). The read cursor j begins at start and always
     * points at the next field header.
     */
    private a_2(Parcel parcel, int start, int end, String prefix, n.a_2<String, Method> methodMap, n.a_2<String, Method> otherMethodMap, n.a_2<String, Class> classMap) {
        super(methodMap, otherMethodMap, classMap);
        this.d = new SparseIntArray();
        this.j = 0;
        this.e = parcel;
        this.f = start;
        this.g = end;
        this.j = this.f;
        this.h = prefix;
    }

    // Walks the field headers (size, id) until the requested field id is reached.
    @Override // androidx.versionedparcelable.VersionedParcel
    public boolean m(int fieldId) {
        while (true) {
            // At the end of the range, only the last header read can still match the requested id.
            if (this.j >= this.g) {
                return this.k == fieldId;
            }
            if (this.k == fieldId) {
                return true;
            }
            if (String.valueOf(this.k).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // Jumps to the next header and reads its size and id. j then moves past the whole
            // field, so the parcel is left positioned at this field's payload.
            this.e.setDataPosition(this.j);
            int size = this.e.readInt();
            this.k = this.e.readInt();
            this.j += size;
        }
    }

    // Starts a new field: writes a size placeholder followed by the field id.
    @Override // androidx.versionedparcelable.VersionedParcel
    public void w(int fieldId) {
        // Closes the previous field first, so its size is patched before a new header is written.
        a();
        this.i = fieldId;
        // Records where this field's header starts, so a() can later write the size there.
        this.d.put(this.i, this.e.dataPosition());
        E(0);
        E(this.i);
    }

    // Patches the size placeholder of the current field.
    @Override // androidx.versionedparcelable.VersionedParcel
    public void a() {
        int fieldId = this.i;
        if (fieldId >= 0) {
            int fieldStart = this.d.get(fieldId);
            int dataPosition = this.e.dataPosition();
            this.e.setDataPosition(fieldStart);
            // The size runs from the header start to the current end. For example, a field
            // starting at 100 with a 12-byte payload ends at 120, giving a size of 20.
            this.e.writeInt(dataPosition - fieldStart);
            this.e.setDataPosition(dataPosition);
        }
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    protected VersionedParcel b() {
        Parcel parcel = this.e;
        int dataPosition = parcel.dataPosition();
        int end = this.j;
        // If no header has been read yet (j is still at start), the child parcel may read up to
        // this parcel's end. Otherwise it stops at the next field boundary.
        if (end == this.f) {
            end = this.g;
        }
        // The child shares the parcel and the three caches; only its bounds and its
        // two-space-longer prefix differ.
        return new a_2(parcel, dataPosition, end, this.h + "  ", this.a, this.b, this.c);
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public void y(boolean value) {
        this.e.writeInt(value ? 1 : 0);
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public void I(String str) {
        this.e.writeString(str);
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public void E(int value) {
        this.e.writeInt(value);
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public void G(Parcelable parcelable) {
        this.e.writeParcelable(parcelable, 0);
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public void A(byte[] bytes) {
        if (bytes != null) {
            this.e.writeInt(bytes.length);
            this.e.writeByteArray(bytes);
        } else {
            // -1 marks a null array; i() returns null for any negative length.
            this.e.writeInt(-1);
        }
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    protected void C(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.e, 0);
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public boolean g() {
        return this.e.readInt() != 0;
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public String s() {
        return this.e.readString();
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public int o() {
        return this.e.readInt();
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public <T extends Parcelable> T q() {
        return this.e.readParcelable(getClass().getClassLoader());
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    public byte[] i() {
        int length = this.e.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        this.e.readByteArray(bytes);
        return bytes;
    }

    @Override // androidx.versionedparcelable.VersionedParcel
    protected CharSequence k() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }
}
