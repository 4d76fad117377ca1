package com.qihoo.safe.clonemaster.core.intercept.syscall;

import com.qihoo.safe.clonemaster.core.hook.natives.IOHook;
import com.qihoo.safe.clonemaster.core.intercept.Interceptor;

/**
 * An interceptor that has the IO hook report a libc call (fstatat, faccessat, openat) for every
 * path; the policy answered stays the default unless a subclass overrides it.
 */
public class SyscallHook extends Interceptor {
    protected void hookSyscall(String syscallName) {
        if ("fstatat".equals(syscallName)) {
            IOHook.addFstatatHookPath("/");
        } else if ("faccessat".equals(syscallName)) {
            IOHook.addFaccessatHookPath("/");
        } else if ("openat".equals(syscallName)) {
            IOHook.addOpenatHookPath("/");
        }
    }
}
