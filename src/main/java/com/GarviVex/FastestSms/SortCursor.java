package com.GarviVex.FastestSms;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Presents several cursors as one, their rows ordered by a column, ascending. Each row keeps the
 * columns of the cursor it comes from. MMS dates are kept in seconds and SMS dates in
 * milliseconds: a value below MIN_MILLIS is taken as seconds when ordering. Rows with equal
 * values keep the order of the cursors in the array.
 */
public class SortCursor extends AbstractCursor {

    // 1973-03-03 in milliseconds; any later date kept in seconds is smaller than this.
    private static final long MIN_MILLIS = 100000000000L;

    private final Cursor[] mCursors;
    private final String mSortColumn;
    private Cursor mCursor;
    // For each merged row: cursor index and the row's position in that cursor.
    private int[][] mRows = new int[0][];

    public SortCursor(Cursor[] cursors, String sortColumn) {
        mCursors = cursors;
        mSortColumn = sortColumn;
        buildOrder();
    }

    private void buildOrder() {
        ArrayList<long[]> rows = new ArrayList<long[]>();
        for (int i = 0; i < mCursors.length; i++) {
            Cursor c = mCursors[i];
            if (c == null || c.isClosed()) {
                continue;
            }
            int column = c.getColumnIndexOrThrow(mSortColumn);
            for (int p = 0; c.moveToPosition(p); p++) {
                long value = c.getLong(column);
                if (value < MIN_MILLIS) {
                    value *= 1000;
                }
                rows.add(new long[] { value, i, p });
            }
        }
        // A stable sort, so equal values stay in cursor order.
        Collections.sort(rows, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return a[0] < b[0] ? -1 : (a[0] == b[0] ? 0 : 1);
            }
        });
        mRows = new int[rows.size()][];
        for (int r = 0; r < mRows.length; r++) {
            mRows[r] = new int[] { (int) rows.get(r)[1], (int) rows.get(r)[2] };
        }
        mCursor = null;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        int[] row = mRows[newPosition];
        mCursor = mCursors[row[0]];
        return mCursor.moveToPosition(row[1]);
    }

    @Override
    public int getCount() {
        return mRows.length;
    }

    @Override
    public String[] getColumnNames() {
        if (mCursor != null) {
            return mCursor.getColumnNames();
        }
        for (Cursor c : mCursors) {
            if (c != null) {
                return c.getColumnNames();
            }
        }
        return new String[0];
    }

    @Override
    public String getString(int column) {
        return mCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public int getType(int column) {
        return mCursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return mCursor.getBlob(column);
    }

    @Override
    public void deactivate() {
        for (Cursor c : mCursors) {
            if (c != null) {
                c.deactivate();
            }
        }
        super.deactivate();
    }

    @Override
    public void close() {
        for (Cursor c : mCursors) {
            if (c != null) {
                c.close();
            }
        }
        super.close();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        for (Cursor c : mCursors) {
            if (c != null) {
                c.registerContentObserver(observer);
            }
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor c : mCursors) {
            if (c != null) {
                c.unregisterContentObserver(observer);
            }
        }
    }

    @Override
    public boolean requery() {
        for (Cursor c : mCursors) {
            if (c != null && !c.requery()) {
                return false;
            }
        }
        buildOrder();
        mPos = -1;
        // The observers hear of the change only now, once the merged order is rebuilt.
        return super.requery();
    }
}
