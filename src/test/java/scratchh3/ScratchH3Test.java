package scratchh3;

import static org.junit.Assert.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import com.GarviVex.FastestSms.host.HostProviders;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchH3Test {
    @Test
    public void parts() throws Exception {
        HostProviders.register();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor t = cr.query(Uri.parse("content://mms-sms/threadID?recipient=555"), null, null, null, null);
        t.moveToFirst(); long thread = t.getLong(0);
        ContentValues v = new ContentValues(); v.put("thread_id", thread); v.put("sub", "pic");
        Uri mms = cr.insert(Uri.parse("content://mms/inbox"), v);
        System.out.println("MMS " + mms);
        ContentValues p = new ContentValues(); p.put("ct", "image/png");
        Uri part = cr.insert(Uri.parse(mms + "/part"), p);
        System.out.println("PART " + part);
        OutputStream out = cr.openOutputStream(part); out.write(new byte[]{1,2,3}); out.close();
        InputStream in = cr.openInputStream(part); assertEquals(1, in.read()); assertEquals(2, in.read()); in.close();
        Cursor th = cr.query(Uri.parse("content://mms-sms/conversations?simple=true"), null, null, null, null);
        th.moveToFirst();
        System.out.println("THREAD " + android.database.DatabaseUtils.dumpCurrentRowToString(th));
        Cursor msgs = cr.query(Uri.parse("content://mms-sms/conversations/" + thread), null, null, null, null);
        System.out.println("MSGS " + android.database.DatabaseUtils.dumpCursorToString(msgs));
        Cursor cur = cr.query(Uri.parse("content://telephony/carriers/current"), null, null, null, null);
        System.out.println("CARRIERS " + cur.getCount());
        assertEquals(1, cr.delete(Uri.parse("content://mms-sms/conversations/"), "_id=" + mms.getLastPathSegment(), null));
        assertEquals(0, cr.query(Uri.parse("content://mms-sms/conversations?simple=true"), null, null, null, null).getCount());
    }
}
