// The object the app calls: window._synotorNativeBridge.<function>(arg).
(function () {
  var web = window._synotorWeb;
  window._synotorNativeBridge = {
    isBridgeLoaded: function () { return !!(window._synotorUtils && window._synotorWeb); },
    findElement: function (arg) { return web.findElement(arg || {}); },
    trackElement: function (arg) { return web.trackElement(arg || {}); },
    untrackElement: function (arg) { return web.untrackElement(arg || {}); },
    untrackSegmentElement: function (arg) { return web.untrackSegmentElement(arg || {}); }
  };
})();
