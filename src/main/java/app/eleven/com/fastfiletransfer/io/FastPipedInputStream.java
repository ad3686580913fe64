package app.eleven.com.fastfiletransfer.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * 管道的读端：写线程通过 FastPipedOutputStream 写入环形缓冲区，读端一有数据就返回，写端关闭后读到 -1。
 */
public class FastPipedInputStream extends InputStream {

    private final byte[] mBuffer;
    private int mReadPos;
    private int mCount;
    private Thread mWriter;
    private boolean mWriterClosed;
    private boolean mReaderClosed;

    public FastPipedInputStream(int size) {
        mBuffer = new byte[size];
    }

    synchronized void connect() throws IOException {
        if (mWriter != null) {
            throw new IOException("Already connected");
        }
        mWriter = Thread.currentThread();
    }

    synchronized void receive(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            while (mCount == mBuffer.length && !mReaderClosed) {
                await();
            }
            if (mReaderClosed) {
                throw new IOException("Pipe closed");
            }
            int writePos = (mReadPos + mCount) % mBuffer.length;
            int n = Math.min(len, Math.min(mBuffer.length - mCount, mBuffer.length - writePos));
            System.arraycopy(b, off, mBuffer, writePos, n);
            mCount += n;
            off += n;
            len -= n;
            notifyAll();
        }
    }

    synchronized void closeWriter() {
        mWriterClosed = true;
        notifyAll();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (mCount == 0 && !mWriterClosed) {
            if (mWriter != null && !mWriter.isAlive()) {
                throw new IOException("Write end dead");
            }
            await();
        }
        if (mCount == 0) {
            return -1;
        }
        int n = Math.min(len, Math.min(mCount, mBuffer.length - mReadPos));
        System.arraycopy(mBuffer, mReadPos, b, off, n);
        mReadPos = (mReadPos + n) % mBuffer.length;
        mCount -= n;
        notifyAll();
        return n;
    }

    @Override
    public synchronized int available() {
        return mCount;
    }

    @Override
    public synchronized void close() {
        mReaderClosed = true;
        notifyAll();
    }

    private void await() throws InterruptedIOException {
        try {
            // 定时醒来，以便发现写线程已经结束
            wait(1000);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }
}
