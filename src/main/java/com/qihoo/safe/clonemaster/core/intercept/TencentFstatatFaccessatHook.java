/*
 * Hooks both fstatat and faccessat through SyscallHook's hookSyscall when the IO hook starts.
 */
package com.qihoo.safe.clonemaster.core.intercept;

import com.qihoo.safe.clonemaster.core.intercept.syscall.SyscallHook;

class TencentFstatatFaccessatHook extends SyscallHook {
    @Override
    public void onIoHookStart() {
        hookSyscall("fstatat");
        hookSyscall("faccessat");
    }
}
