/*
 * Stand-in for the app's backend (account, upload and update server), which can't be had here.
 * It serves the routes the app calls, over HTTPS on 127.0.0.1:443, with the real logic kept in
 * memory: accounts, the codes it issues (six digits, printed to its log and kept in `codeLog`),
 * tokens, stored uploads, version.json and an apk file. Runs point the app's hosts at it with
 * -Djdk.net.hosts.file and trust its certificate with -Djavax.net.ssl.trustStore (see the pom).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class BackendStandIn(private val port: Int = 443) {

    data class Account(val account: String, var name: String, var password: String)
    data class Upload(val route: String, val name: String, val bytes: ByteArray, val token: String)

    val accounts = ConcurrentHashMap<String, Account>()
    /** Every code issued, newest last: "purpose:account" to the code. */
    val codeLog = CopyOnWriteArrayList<Pair<String, String>>()
    val uploads = CopyOnWriteArrayList<Upload>()
    val tokens = ConcurrentHashMap<String, String>()          // token -> account
    private val tempTokens = ConcurrentHashMap<String, String>() // temp token -> provider user id
    private val boundProviders = ConcurrentHashMap<String, String>() // provider user id -> account
    private val codes = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    var maxUploadBytes = 10L shl 20
    /** Answers the account routes with an empty 200 body, as a broken proxy would. */
    var emptyReplies = false
    var versionJson = """{"versionCode":2,"versionName":"1.1.0","downloadUrl":"https://app-updates.example/app-1.1.0.apk","releaseNotes":"修复问题","isForceUpdate":false,"fileSize":2048,"releaseDate":"2026-12-01"}"""
    var apkBytes = ByteArray(2048) { (it % 251).toByte() }
    private var server: HttpsServer? = null

    fun start(): BackendStandIn {
        val store = KeyStore.getInstance("JKS")
        FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.jks")).use { store.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> runCatching { route(ex) }.onFailure { it.printStackTrace(); reply(ex, 500, "{}") } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The last code issued for this purpose (login, register, bind) and account. */
    fun lastCode(purpose: String, account: String) = codeLog.last { it.first == "$purpose:$account" }.second

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/version.json" -> reply(ex, 200, versionJson)
            path.endsWith(".apk") -> reply(ex, 200, apkBytes, "application/vnd.android.package-archive")
            path.endsWith("/upload") -> upload(ex, path)
            emptyReplies -> reply(ex, 200, "")
            else -> reply(ex, 200, answer(path, JSONObject(ex.requestBody.readBytes().decodeToString())).toString())
        }
    }

    private fun answer(path: String, body: JSONObject): JSONObject {
        val account = body.optString("account")
        return when (path.substringAfterLast('/')) {
            "check-account-exists" -> ok(JSONObject().put("exists", accounts.containsKey(account)))
            "send-code" -> {
                val type = body.optString("type")
                when {
                    type == "login" && !accounts.containsKey(account) -> fail("账号不存在")
                    type == "register" && accounts.containsKey(account) -> fail("账号已注册")
                    else -> ok(issue(type, account))
                }
            }
            "register-by-code" -> when {
                accounts.containsKey(account) -> fail("账号已注册")
                !takeCode("register", account, body.optString("code")) -> fail("验证码错误")
                else -> {
                    accounts[account] = Account(account, body.optString("name"), body.optString("password"))
                    ok(null)
                }
            }
            "login-by-password" -> {
                val acc = accounts[account]
                when {
                    acc == null -> fail("账号不存在")
                    acc.password != body.optString("password") -> fail("密码错误")
                    else -> ok(session(acc))
                }
            }
            "login-by-code" -> {
                val acc = accounts[account]
                when {
                    acc == null -> fail("账号不存在")
                    !takeCode("login", account, body.optString("code")) -> fail("验证码错误")
                    else -> ok(session(acc))
                }
            }
            "wechat-login" -> providerLogin("wechat", "wx_" + body.optString("code"), "wechatUserId")
            "google-login" -> providerLogin("google", "g_" + body.optString("idToken"), "googleUserId")
            "send-bind-code" -> ok(issue("bind", body.optString("phone")))
            "bind-wechat-phone" -> bind(body, body.optString("wechatToken"), body.optString("wechatUserId"))
            "bind-google-phone" -> bind(body, body.optString("googleToken"), body.optString("googleUserId"))
            else -> JSONObject().put("code", 404).put("message", "no route $path")
        }
    }

    private fun providerLogin(provider: String, userId: String, idKey: String): JSONObject {
        val bound = boundProviders[userId]?.let { accounts[it] }
        if (bound != null) return ok(session(bound).put("needBindPhone", false).put(idKey, userId))
        val temp = UUID.randomUUID().toString()
        tempTokens[temp] = userId
        println("[backend] $provider user $userId needs a phone")
        return ok(JSONObject().put("needBindPhone", true).put("token", temp).put(idKey, userId))
    }

    private fun bind(body: JSONObject, tempToken: String, userId: String): JSONObject {
        val phone = body.optString("phone")
        return when {
            tempTokens[tempToken] != userId -> fail("登录已失效")
            !takeCode("bind", phone, body.optString("code")) -> fail("验证码错误")
            else -> {
                tempTokens.remove(tempToken)
                val acc = accounts.getOrPut(phone) { Account(phone, phone, "") }
                boundProviders[userId] = phone
                ok(session(acc))
            }
        }
    }

    private fun session(acc: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = acc.account
        return JSONObject().put("token", token).put("nickname", acc.name)
            .put("userInfo", JSONObject().put("username", acc.account).put("name", acc.name))
    }

    private fun issue(purpose: String, account: String): JSONObject? {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$purpose:$account"] = code
        codeLog += "$purpose:$account" to code
        println("[backend] $purpose code for $account: $code")
        return null
    }

    /** A code is good once, for the purpose and account it was issued to. */
    private fun takeCode(purpose: String, account: String, code: String) =
        codes.remove("$purpose:$account", code)

    private fun upload(ex: HttpExchange, path: String) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || !tokens.containsKey(token)) return reply(ex, 401, fail("未登录").toString())
        val body = ex.requestBody.readBytes()
        if (body.size > maxUploadBytes) return reply(ex, 413, fail("文件过大").toString())
        val (name, bytes) = multipartFile(ex.requestHeaders.getFirst("Content-Type"), body)
        uploads += Upload(path, name, bytes, token)
        println("[backend] stored $path $name (${bytes.size} B)")
        reply(ex, 200, ok(null).toString())
    }

    /** The file part of a multipart/form-data body: its file name and bytes. */
    private fun multipartFile(contentType: String, body: ByteArray): Pair<String, ByteArray> {
        val boundary = "--" + contentType.substringAfter("boundary=").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split(boundary).first { it.contains("filename=") }
        val name = part.substringAfter("filename=\"").substringBefore('"')
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        return name to content.toByteArray(Charsets.ISO_8859_1)
    }

    private fun ok(data: JSONObject?) = JSONObject().put("code", 200).put("message", "success").apply { if (data != null) put("data", data) }
    private fun fail(message: String) = JSONObject().put("code", 400).put("message", message)

    private fun reply(ex: HttpExchange, status: Int, text: String) = reply(ex, status, text.toByteArray(), "application/json")

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val PASS = "changeit".toCharArray()
    }
}
