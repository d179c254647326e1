package com.pritelix.androidbridge

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** A visible node of another app's screen, with its children. */
fun node(
    text: String? = null,
    className: String = "android.widget.TextView",
    bounds: Rect = Rect(0, 0, 1080, 1920),
    clickable: Boolean = false,
    vararg children: AccessibilityNodeInfo,
): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
    this.text = text
    this.className = className
    packageName = "com.example.shop"
    setBoundsInScreen(bounds)
    isClickable = clickable
    isVisibleToUser = true
    isEnabled = true
    children.forEach { shadowOf(this).addChild(it) }
}

fun window(type: Int, bounds: Rect, root: AccessibilityNodeInfo): AccessibilityWindowInfo =
    AccessibilityWindowInfo.obtain().apply {
        shadowOf(this).setType(type)
        shadowOf(this).setBoundsInScreen(bounds)
        shadowOf(this).setRoot(root)
    }

/** A bridge server on 127.0.0.1 that records "METHOD path|Authorization|body" and serves [actions] once. */
class TestBridgeServer(private var actions: String = "[]") : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += "${exchange.requestMethod} ${exchange.requestURI.path}|${exchange.requestHeaders.getFirst("Authorization")}|$body"
            val reply = if (exchange.requestURI.path.endsWith("/actions")) actions.also { actions = "[]" } else "{}"
            exchange.sendResponseHeaders(200, reply.length.toLong())
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
