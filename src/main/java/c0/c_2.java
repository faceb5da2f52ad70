package c0;

import android.content.Context;
import android.net.Uri;

class c_2 extends a_2 {
    private Context b;
    private Uri c;

    @Override // c0.a_2
    public String b() {
        return b_2.b(this.b, this.c);
    }

    /**
     * The parent is passed up unchanged; a() creates instances with a null parent.
     */
    c_2(a_2 parent, Context context, Uri uri) {
        super(parent);
        this.b = context;
        this.c = uri;
    }
}
