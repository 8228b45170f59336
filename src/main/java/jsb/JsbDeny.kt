package jsb

/**
 * JSB 拒绝结果：由 [JsbGuard] 转换为 [com.getcapacitor.PluginCall.reject] 并记录日志。
 *
 * @param code   错误码，前端 `catch(e)` 通过 `e.code` 区分拒绝原因。
 * @param reason 错误消息，前端 `e.message` 字段。
 */
data class JsbDeny(val code: String, val reason: String)
