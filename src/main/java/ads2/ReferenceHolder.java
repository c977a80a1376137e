package ads2;

import java.lang.ref.WeakReference;

import s.f_2;

public enum ReferenceHolder {

    INSTANCE;

    /**
     * Weak, so getReference() returns null once the held object is collected.
     */
    private static WeakReference reference = null;

    public static f_2 getReference() {
        return reference == null ? null : (f_2) reference.get();
    }

    public void setReference(f_2 ref) {
        reference = new WeakReference(ref);
    }
}
