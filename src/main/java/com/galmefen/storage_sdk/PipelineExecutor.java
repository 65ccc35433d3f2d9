/*
 * Copies data block by block from a read IoStage to a write IoStage, using 2 MiB direct buffers
 * taken from and returned to a shared pool. copy builds an ExecutionState, then repeatedly submits
 * a block task to writeExecutor and waits for it. Each task checks the StopCondition, reads into a
 * buffer, flips it, writes it and reports ok, cancel, readError or writeError. The loop ends on
 * the first non-ok result, when the byte count reaches the source size, on a zero-byte read or on
 * a stop request. Both stages are then closed and position records the bytes read.
 */
package com.galmefen.storage_sdk;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Обобщенная реализация конвейерного копирования для чтения или записи.
 */
public final class PipelineExecutor {

    /**
     * интерфейс триггера останова.
     */
    public interface StopCondition {

        /**
         * @param progress Статистика.
         * @return {@code true} если надо остановиться.
         */
        boolean shouldStop(BatchProgress progress);
    }

    /**
     * Buffers are reused across blocks and across copy calls. A new one is allocated only when the
     * pool is empty.
     */
    private final Queue<ByteBuffer> pendingBuffers = new ConcurrentLinkedQueue<>();
    /**
     * Runs the futures of async stages, for reads and for writes alike.
     */
    private final ThreadPoolExecutor readExecutor;
    private final ThreadPoolExecutor writeExecutor;
    /**
     * Stays -1 until the first copy returns, then holds that copy's transferred byte count.
     */
    private long position;

    public PipelineExecutor() {
        this.readExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        this.writeExecutor = new ThreadPoolExecutor(1, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        this.position = -1;
    }

    /**
     * Текущая позиция (после выполнения копирования)
     * @return позиция.
     */
    public long getPosition() {
        return position;
    }

    private static final class ExecutionState {
        final FileInfo source;
        final StopCondition listener;
        final BatchProgress progress;
        /**
         * The copy loop stops once transferred reaches this size from SIZE_FILE.
         */
        final long totalSize;
        final AtomicLong transferred = new AtomicLong(0);
        final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Set when a read returns 0 bytes, ending the copy loop even if totalSize has not been
         * reached.
         */
        final AtomicBoolean endOfData = new AtomicBoolean(false);

        ExecutionState(FileInfo source, BatchProgress progress, StopCondition listener) {
            this.source = source;
            this.progress = progress;
            this.listener = listener;
            this.totalSize = source.getLong(FileInfo.LongField.SIZE_FILE);
        }

        long getTransferred() {
            return transferred.get();
        }

        void addTransferred(long amount) {
            transferred.addAndGet(amount);
        }

        boolean isFinished() {
            return finished.get();
        }

        boolean hasRemaining() {
            return totalSize > transferred.get();
        }

        boolean updateFinished() {
            // A null listener never stops the copy. The stored flag lets copy see a stop request
            // raised inside a block task.
            final boolean isFinished = null != listener && listener.shouldStop(BatchProgress.operate(progress, source, transferred.get()));
            finished.set(isFinished);
            return isFinished;
        }
    }

    /**
     * Интерфейс долгой обработки.
     */
    public interface IoStage {

        /**
         * Надо ли запускать задачу в пуле?
         * @return {@code true} если задачу надо запустить в пуле.
         */
        boolean isAsync();

        /**
         * Добавление ввода вывода к пайплайну.
         * @param buffer буфер для ввода/вывода.
         * @return результат расчета.
         */
        FutureTask<Integer> submit(final ByteBuffer buffer);

        /**
         * Закрывает обработку.
         */
        void close();
    }

    private ByteBuffer takeBuffer() {
        ByteBuffer result = pendingBuffers.poll();
        if (null == result) {
            // блок 2 МиБ
            result = ByteBuffer.allocateDirect(2097152);
        }
        else {
            ((Buffer) result).clear();
        }
        return result;
    }

    private void releaseBuffer(ByteBuffer buffer) {
        if (null != buffer) {
            pendingBuffers.offer(buffer);
        }
    }

    /**
     * Читает один блок и передаёт его на запись.
     */
    private FutureTask<StorageError> submitCopy(final IoStage readStage, final IoStage writeStage,
                                                final ExecutionState state) {
        FutureTask<StorageError> futureTask = new FutureTask<>(new Callable<StorageError>() {

            @Override
            public StorageError call() throws Exception {
                // Checked before any buffer is taken, so a stop request costs no read.
                if (state.updateFinished()) {
                    return StorageError.cancel();
                }
                ByteBuffer buffer = takeBuffer();
                FutureTask<Integer> readFuture = readStage.submit(buffer);
                // A non-async stage must return a FutureTask that runs itself or has already run;
                // otherwise the get below blocks.
                if (readStage.isAsync()) {
                    readExecutor.execute(readFuture);
                }
                int processed = -1;
                // Stays -1 when the read is interrupted or fails, which leads to readError below.
                int owned = -1;
                try {
                    owned = readFuture.get().intValue();
                }
                catch (InterruptedException ignored) {
                }
                catch (ExecutionException ignored) {
                }
                // A stop request that arrives during the read discards the block, and its bytes
                // are not counted.
                if (state.updateFinished()) {
                    releaseBuffer(buffer);
                    return StorageError.cancel();
                }
                if (owned > 0) {
                    state.addTransferred(owned);
                    ((Buffer) buffer).flip();
                    FutureTask<Integer> writeFuture = writeStage.submit(buffer);
                    if (writeStage.isAsync()) {
                        readExecutor.execute(writeFuture);
                    }
                    try {
                        processed = writeFuture.get().intValue();
                    }
                    catch (InterruptedException ignored) {
                    }
                    catch (ExecutionException ignored) {
                    }
                    releaseBuffer(buffer);
                    // Example: a 2097152-byte read written in full gives ok; if the write reports
                    // 1000 bytes, or fails and leaves processed at -1, the result is writeError.
                    return processed == owned ? StorageError.ok() : StorageError.writeError();
                }
                releaseBuffer(buffer);
                // A zero-byte read means end of data and gives ok; a negative count gives
                // readError.
                if (0 == owned) {
                    state.endOfData.set(true);
                }
                // Refreshes finished so copy sees a stop request at the end of the data too.
                state.updateFinished();
                return 0 == owned ? StorageError.ok() : StorageError.readError();
            }
        });
        writeExecutor.execute(futureTask);
        return futureTask;
    }

    /**
     * Главная работа: копирование.
     * @param readStage чтение потребителя.
     * @param source метаданные источника.
     * @param writeStage запись потребителя.
     * @param progress текущий прогресс, который надо расширить.
     * @param listener интерфейс отстановки.
     * @return код обработки.
     */
    public StorageError copy(final IoStage readStage, FileInfo source, final IoStage writeStage,
                             BatchProgress progress, StopCondition listener) {
        StorageError result = StorageError.ok();
        final LinkedBlockingQueue<FutureTask<StorageError>> workers = new LinkedBlockingQueue<>();
        final ExecutionState state = new ExecutionState(source, progress, listener);
        while (result.isOk() && state.hasRemaining() && !state.isFinished() && !state.endOfData.get()) {
            workers.offer(submitCopy(readStage, writeStage, state));
            // One task is offered per pass and polled at once, so each block finishes before the
            // next is submitted.
            if (1 == workers.size()) {
                final FutureTask<StorageError> future = workers.poll();
                if (null != future) {
                    try {
                        result = future.get();
                    }
                    catch (InterruptedException ignored) {
                    }
                    catch (ExecutionException e) {
                        // An ExecutionException becomes readError. An interruption keeps the
                        // previous result, and the loop goes on.
                        result = StorageError.readError();
                    }
                }
            }
        }
        FutureTask<StorageError> future;
        // Waits for any block task still queued before the stages are closed.
        while ((future = workers.poll()) != null) {
            try {
                future.get();
            }
            catch (InterruptedException ignored) {
            }
            catch (ExecutionException ignored) {
            }
        }
        // A stop request replaces any earlier result with cancel.
        if (state.isFinished()) {
            result = StorageError.cancel();
        }
        // Counts bytes read, including the last block even if its write fell short.
        position = state.getTransferred();
        readStage.close();
        writeStage.close();
        return result;
    }

}
