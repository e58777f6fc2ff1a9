package es.cylatro.android.lib.contactsapi;

import android.database.MatrixCursor;

public class MAContactsMatrixCursor extends MatrixCursor {
    public MAContactsMatrixCursor(String[] columnNames, int initialCapacity) {
        super(columnNames, initialCapacity);
    }

    /**
     * Devuelve el nombre visible del contacto de la fila actual.
     * **/
    @Override
    public String toString() {
        return this.getString(this.getColumnIndex("display_name"));
    }
}
