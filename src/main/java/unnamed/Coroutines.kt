// A small coroutine runtime of the project's own, behind intercepted, resumeCancellableWith and
// wrapContext. The dispatcher, the job and the frames' bodies are the caller's.
package unnamed

import java.util.concurrent.CancellationException

class ExecutionContext(@JvmField val elements: Map<Any, ContextElement>) {
    fun get(key: Any): ContextElement? = elements[key]
}

abstract class ContextElement(@JvmField val key: Any)

object ContextOps {
    // The context with the element added, replacing one of the same key.
    @JvmStatic
    fun plus(element: ContextElement, context: ExecutionContext): ExecutionContext =
        ExecutionContext(context.elements + (element.key to element))
}

abstract class TaskDispatcher : ContextElement(Key) {
    // The dispatcher's key in an ExecutionContext.
    companion object Key

    abstract fun needsDispatch(): Boolean

    abstract fun dispatch(context: ExecutionContext, block: Runnable)
}

abstract class JobHandle : ContextElement(Key) {
    // The job's key in an ExecutionContext.
    companion object Key

    abstract fun isActive(): Boolean

    abstract fun getCancellationException(): CancellationException
}

interface Resumable {
    val context: ExecutionContext

    fun resumeWith(result: Result<Any?>)
}

// The caller's coroutine body; savedContext changes when an undispatched completion takes it.
abstract class ResumableFrame(@JvmField var savedContext: ExecutionContext) : Resumable {
    override val context: ExecutionContext
        get() = savedContext

    @JvmField
    var interceptedCache: Resumable? = null
}

class FailedState(@JvmField val cause: Throwable, @JvmField var handled: Boolean)

class DispatchedResumable(
    @JvmField val dispatcher: TaskDispatcher,
    @JvmField val delegate: ResumableFrame,
) : Resumable, Runnable {
    @JvmField
    var pendingState: Any? = CommonUtils.undefinedState

    @JvmField
    var resumeMode = 0

    val countOrElement: Int
        get() = delegate.context.elements.size

    override val context: ExecutionContext
        get() = delegate.context

    // Delivers the pending state to the delegate, a FailedState as a failure, with the context
    // installed on this thread as in the in-place resume.
    override fun run() {
        val state = pendingState
        pendingState = CommonUtils.undefinedState
        val context = delegate.context
        val oldValue = ThreadContexts.update(context, countOrElement)
        try {
            delegate.resumeWith(if (state is FailedState) Result.failure(state.cause) else Result.success(state))
        } finally {
            ThreadContexts.restore(context, oldValue)
        }
    }

    override fun resumeWith(result: Result<Any?>) {
        if (!dispatcher.needsDispatch()) {
            delegate.resumeWith(result)
            return
        }
        val failure = result.exceptionOrNull()
        pendingState = if (failure == null) result.getOrNull() else FailedState(failure, false)
        resumeMode = 0
        dispatcher.dispatch(context, this)
    }

    // A failure dropped in favour of the cancellation counts as handled.
    fun cancelCompletedResult(state: Any?, cause: Throwable) {
        if (state is FailedState) state.handled = true
    }

    // Hands an error of the resume machinery to this thread's uncaught-exception handler; never throws.
    fun handleFatalException(exception: Throwable, finallyException: Throwable?) {
        if (finallyException != null) exception.addSuppressed(finallyException)
        val error = IllegalStateException("Fatal exception in coroutines machinery for $this", exception)
        val thread = Thread.currentThread()
        runCatching { thread.uncaughtExceptionHandler?.uncaughtException(thread, error) }
    }
}

class EventLoop {
    // The high 32 bits count unconfined uses, the low ones the others.
    @JvmField
    var useCount = 0L

    @JvmField
    var unconfinedQueue: ArrayDeque<Runnable>? = null

    fun incrementUseCount(unconfined: Boolean) {
        useCount += if (unconfined) 1L shl 32 else 1L
    }

    fun decrementUseCount() {
        useCount -= 1L shl 32
    }

    // Runs the first queued task; true when there was one.
    fun processUnconfinedEvent(): Boolean {
        val task = unconfinedQueue?.removeFirstOrNull() ?: return false
        task.run()
        return true
    }
}

object EventLoops {
    private val loops = ThreadLocal.withInitial { EventLoop() }

    @JvmStatic
    fun current(): EventLoop = loops.get()
}

// The ExecutionContext installed on this thread while a frame resumes.
object ThreadContexts {
    @JvmField
    val noElements = EnumState("NO_THREAD_ELEMENTS", 0)

    private val installed = ThreadLocal<ExecutionContext?>()

    @JvmStatic
    fun current(): ExecutionContext? = installed.get()

    // Installs the context and returns the one it replaced; with no elements, installs nothing.
    @JvmStatic
    fun update(context: ExecutionContext, countOrElement: Int): Any? {
        if (countOrElement == 0) return noElements
        val oldValue = installed.get()
        installed.set(context)
        return oldValue
    }

    @JvmStatic
    fun restore(context: ExecutionContext, oldValue: Any?) {
        if (oldValue !== noElements) installed.set(oldValue as ExecutionContext?)
    }
}

object CoroutineHelpers {
    // Frames keep no completion chain, so the undispatched completion is the frame itself.
    @JvmStatic
    fun updateUndispatchedCompletion(frame: ResumableFrame, context: ExecutionContext) {
        frame.savedContext = context
    }
}
