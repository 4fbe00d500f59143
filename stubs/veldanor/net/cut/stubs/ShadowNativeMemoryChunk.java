// Stand-in for the device's native memory behind Fresco's NativeMemoryChunk (libimagepipeline.so
// is built for Android devices only): a Robolectric shadow that keeps each chunk in a Java byte
// array. Registered in robolectric.properties.
package veldanor.net.cut.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {
    // An address is the chunk's number in the high 32 bits and the offset in the low 32 bits.
    private static final Map<Long, byte[]> CHUNKS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    @Implementation
    protected static void __staticInitializer__() {
    }

    private static byte[] chunk(long address) {
        return CHUNKS.get(address >>> 32);
    }

    private static int offset(long address) {
        return (int) address;
    }

    @Implementation
    protected static long nativeAllocate(int size) {
        long id = NEXT.getAndIncrement();
        CHUNKS.put(id, new byte[size]);
        return id << 32;
    }

    @Implementation
    protected static void nativeFree(long address) {
        CHUNKS.remove(address >>> 32);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long address, byte[] array, int arrayOffset, int count) {
        System.arraycopy(chunk(address), offset(address), array, arrayOffset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long address, byte[] array, int arrayOffset, int count) {
        System.arraycopy(array, arrayOffset, chunk(address), offset(address), count);
    }

    @Implementation
    protected static void nativeMemcpy(long destination, long source, int count) {
        System.arraycopy(chunk(source), offset(source), chunk(destination), offset(destination), count);
    }

    @Implementation
    protected static byte nativeReadByte(long address) {
        return chunk(address)[offset(address)];
    }
}
