package jsb

/**
 * 远程域名精确规则。
 */
data class ExactDomainRule(val host: String, val level: String)
