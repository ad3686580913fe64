package app.eleven.com.fastfiletransfer.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 管道的写端，由写入的线程创建。
 */
public class FastPipedOutputStream extends OutputStream {

    private final FastPipedInputStream mSink;

    public FastPipedOutputStream(FastPipedInputStream sink) throws IOException {
        mSink = sink;
        sink.connect();
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mSink.receive(b, off, len);
    }

    @Override
    public void close() {
        mSink.closeWriter();
    }
}
