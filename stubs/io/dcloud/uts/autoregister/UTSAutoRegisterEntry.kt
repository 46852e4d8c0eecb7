// Stand-in for the uni-app x runtime: the entry that each generated AutoRegister object implements.
package io.dcloud.uts.autoregister

interface UTSAutoRegisterEntry {
    fun registerMethods()
    fun registerComponents()
}
