// Helpers shared by the Synotor web scripts: element frames, visibility, text and the way back
// to the app (the WMJsBridgeInterface object, else the message port handed over in "_WM").
(function () {
  if (window._synotorUtils) return;

  var port = null;
  window.addEventListener('message', function (e) {
    if (e.data === '_WM' && e.ports && e.ports.length > 0) port = e.ports[0];
  });

  function parse(value) {
    if (!value) return {};
    if (typeof value === 'object') return value;
    try { return JSON.parse(value); } catch (e) { return {}; }
  }

  // Frame in device pixels relative to the WebView, as the app lays its overlays out.
  function frameOf(el) {
    var r = el.getBoundingClientRect();
    var d = window.devicePixelRatio || 1;
    return { left: r.left * d, top: r.top * d, width: r.width * d, height: r.height * d };
  }

  function isVisible(el) {
    if (!el || !el.isConnected) return false;
    var style = window.getComputedStyle(el);
    if (style.display === 'none' || style.visibility === 'hidden' || style.opacity === '0') return false;
    var r = el.getBoundingClientRect();
    if (r.width <= 0 || r.height <= 0) return false;
    return r.bottom > 0 && r.right > 0 && r.top < window.innerHeight && r.left < window.innerWidth;
  }

  function textOf(el) {
    return ((el && (el.innerText || el.textContent || el.value)) || '').replace(/\s+/g, ' ').trim();
  }

  function post(eventName, payload) {
    var data = JSON.stringify(payload || {});
    try {
      if (window.WMJsBridgeInterface && window.WMJsBridgeInterface.onEvent) {
        window.WMJsBridgeInterface.onEvent(eventName, data);
        return;
      }
      if (port) port.postMessage(JSON.stringify({ eventName: eventName, payload: data }));
    } catch (e) { }
  }

  window._synotorUtils = { parse: parse, frameOf: frameOf, isVisible: isVisible, textOf: textOf, post: post };
})();
