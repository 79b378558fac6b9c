package stubs.engine;

import com.mitavik.mobile.ocr4.DataArray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in (Robolectric shadow) for DataArray's native methods of the engine SDK's native library
 * libMobileOcrEngine.so: the "native array" is a byte[] kept under a handle, and the handle is written into the
 * DataArray's pointer field as the native code does.
 */
@Implements(DataArray.class)
public class ShadowDataArray {

    private static final Map<Long, byte[]> ARRAYS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    @RealObject
    private DataArray realObject;

    private int filled;

    /** Bytes held under a handle, or null if the handle is not allocated. */
    static byte[] bytesOf(long handle) {
        return ARRAYS.get(handle);
    }

    @Implementation
    protected boolean create(int size) {
        if (size < 0) {
            return false;
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        ARRAYS.put(handle, new byte[size]);
        filled = 0;
        ReflectionHelpers.setField(realObject, "pointerToNativeArray", handle);
        return true;
    }

    @Implementation
    protected void pushChunk(byte[] data, int size) {
        byte[] array = ARRAYS.get(realObject.getPointerToNativeArray());
        int n = Math.min(size, array.length - filled);
        System.arraycopy(data, 0, array, filled, n);
        filled += n;
    }

    @Implementation
    public void free() {
        ARRAYS.remove(realObject.getPointerToNativeArray());
        filled = 0;
        ReflectionHelpers.setField(realObject, "pointerToNativeArray", 0L);
    }
}
