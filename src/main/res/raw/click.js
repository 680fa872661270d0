<script>
// Page side of HLWebView: word taps, highlights, the sentence being played and the sentence
// positions for auto-scroll. Words are span elements (data-id "w<id>"), phrases phrase elements
// (data-id "p<id>", or "v<id>" for a phrasal verb), sentences sen elements of class si<index>.
function wpKey(e) { var d = e.getAttribute('data-id'); return d ? d.substring(1) : e.className.substring(6); }
function wpElements(id, type) {
    var els = document.getElementsByTagName(type == 1 ? 'span' : 'phrase'), r = [];
    for (var i = 0; i < els.length; i++)
        if (wpKey(els[i]) == id && (type == 1 || (els[i].getAttribute('data-id').charAt(0) == 'v') == (type == 3))) r.push(els[i]);
    return r;
}
function highlight(id, type, color, removeMargin) {
    wpElements(id, type).forEach(function (e) { e.style.backgroundColor = color; if (removeMargin) e.style.margin = '0'; });
}
function underline(id, type, show, dotted, color) {
    wpElements(id, type).forEach(function (e) { e.style.borderBottom = show ? '2px ' + (dotted ? 'dotted ' : 'solid ') + color : 'none'; });
}
var currentSen = [];
function highlightSen(selector, scale, color) {
    currentSen.forEach(function (e) { e.style.textShadow = ''; });
    currentSen = selector ? Array.prototype.slice.call(document.querySelectorAll(selector)) : [];
    currentSen.forEach(function (e) { e.style.textShadow = '0 0 ' + scale + 'px ' + color; });
}
// two entries per timed sentence, in step with its start and end milestones
function getpos() {
    var s = document.getElementsByTagName('sen'), p = [];
    for (var i = 0; i < s.length; i++) {
        if (!s[i].getAttribute('bounds')) continue;
        var t = Math.round(s[i].getBoundingClientRect().top + window.scrollY);
        p.push(t, t);
    }
    Android.getSentencePos(JSON.stringify(p));
}
document.querySelectorAll('.translate').forEach(function (e) { e.style.display = 'none'; });
document.addEventListener('click', function (ev) {
    var w = ev.target.closest('span');
    if (!w) return;
    var ph = w.closest('phrase'), sen = w.closest('sen'), si = sen ? /si(\d+)/.exec(sen.className) : null;
    Android.onWordSelect(wpKey(w), ph ? ph.getAttribute('data-id') : null, si ? si[1] : '-1', sen ? sen.textContent : '');
});
</script>
