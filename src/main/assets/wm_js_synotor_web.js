// Finds and follows page elements for Synotor steps and rules. An element description (elemDesc)
// is a JSON object with any of: "selector" (CSS), "id", "tag", "text", plus the option flags
// IsIgnoreId, IsIdentifyByText and IsIgnoreText.
(function () {
  if (window._synotorWeb) return;
  var u = window._synotorUtils;
  var tracked = {};   // step overlays: elemKey -> {desc, el, frame, visible}
  var segments = {};  // rule tracks: elemKey -> {desc, el, visible}

  function matches(el, desc) {
    if (desc.tag && el.tagName.toLowerCase() !== String(desc.tag).toLowerCase()) return false;
    if (desc.text && !desc.IsIgnoreText && u.textOf(el) !== String(desc.text).trim()) return false;
    return true;
  }

  function find(descValue) {
    var desc = u.parse(descValue);
    var el = null;
    if (desc.selector) {
      try { el = document.querySelector(desc.selector); } catch (e) { el = null; }
      return el;
    }
    if (desc.id && !desc.IsIgnoreId) {
      el = document.getElementById(desc.id);
      if (el || !desc.IsIdentifyByText) return el;
    }
    if (!desc.tag && !desc.text) return null;
    var list = document.querySelectorAll(desc.tag ? String(desc.tag) : '*');
    var fallback = null;
    for (var i = 0; i < list.length; i++) {
      if (!matches(list[i], desc)) continue;
      // With text the innermost element carrying it wins, not its containers.
      if (desc.text && !desc.tag && list[i].querySelector('*') && Array.prototype.some.call(
          list[i].children, function (c) { return matches(c, desc); })) continue;
      if (u.isVisible(list[i])) return list[i];
      if (!fallback) fallback = list[i];
    }
    return fallback;
  }

  function describe(key, el, descValue) {
    return {
      elemKey: key || '',
      elemFrame: u.frameOf(el),
      elemDesc: typeof descValue === 'string' ? descValue : JSON.stringify(descValue || {}),
      elemProps: { label: u.textOf(el), type: /^(input|textarea|select)$/i.test(el.tagName) ? 'input' : 'click' },
      visibleState: u.isVisible(el) ? 1 : 0
    };
  }

  function onClick(e) {
    var key;
    for (key in tracked) {
      if (tracked[key].el && tracked[key].el.contains(e.target)) u.post('onTrackElementClicked', { elemKey: key });
    }
    for (key in segments) {
      if (segments[key].el && segments[key].el.contains(e.target)) u.post('onScreenElementClicked', { elemKey: key });
    }
  }
  document.addEventListener('click', onClick, true);

  // Frames and visibility are checked a few times a second and reported when they change.
  function tick() {
    var key, t, changes = {}, anyChange = false;
    for (key in tracked) {
      t = tracked[key];
      if (!t.el || !t.el.isConnected) t.el = find(t.desc);
      var visible = t.el ? u.isVisible(t.el) : false;
      if (t.el) {
        var f = JSON.stringify(u.frameOf(t.el));
        if (f !== t.frame) { t.frame = f; u.post('onTrackElementChangedFrame', describe(key, t.el, t.desc)); }
      }
      if (visible !== t.visible) {
        t.visible = visible;
        u.post('onTrackElementChangedVisibility', { elemKey: key, visibleState: visible ? 1 : 0 });
      }
    }
    for (key in segments) {
      t = segments[key];
      if (!t.el || !t.el.isConnected) t.el = find(t.desc);
      var shown = t.el ? u.isVisible(t.el) : false;
      if (shown !== t.visible) { t.visible = shown; changes[key] = shown ? 1 : 0; anyChange = true; }
    }
    if (anyChange) u.post('onScreenElementsChangedVisibility', changes);
  }
  setInterval(tick, 300);

  window._synotorWeb = {
    findElement: function (arg) {
      var el = find(arg.elemDesc);
      if (!el) return null;
      if (arg.scrollAllowed && !u.isVisible(el) && el.scrollIntoView) el.scrollIntoView({ block: 'center' });
      if (arg.usedForSegmentation && arg.elemKey) {
        segments[arg.elemKey] = { desc: arg.elemDesc, el: el, visible: u.isVisible(el) };
      }
      return describe(arg.elemKey, el, arg.elemDesc);
    },
    trackElement: function (arg) {
      var el = find(arg.elemDesc);
      tracked[arg.elemKey] = { desc: arg.elemDesc, el: el, frame: null, visible: el ? u.isVisible(el) : false };
      return true;
    },
    untrackElement: function (arg) { delete tracked[arg.elemKey]; return true; },
    untrackSegmentElement: function (arg) { delete segments[arg.elemKey]; return true; }
  };
})();
