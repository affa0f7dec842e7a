// Read mode: finds the element holding most of the page's paragraph text and hands its html to
// window.mxreadmode.onReadMode(bodyType, body): 1 with the extracted article, 0 with the whole
// body when no article is found.
(function () {
    function textLength(el) {
        var len = 0;
        var ps = el.getElementsByTagName('p');
        for (var i = 0; i < ps.length; i++) {
            len += (ps[i].innerText || ps[i].textContent || '').length;
        }
        return len;
    }
    var best = null;
    var bestLen = 0;
    var candidates = document.querySelectorAll('article,div,section,td');
    for (var i = 0; i < candidates.length; i++) {
        var el = candidates[i];
        var len = textLength(el);
        // the innermost element that still holds most of the text wins
        if (len > bestLen * 1.2 || (best && best.contains(el) && len >= bestLen * 0.8)) {
            best = el;
            bestLen = len;
        }
    }
    var bodyType = 0;
    var body = document.body ? document.body.innerHTML : '';
    if (best && bestLen > 200) {
        bodyType = 1;
        body = '<h1>' + (document.title || '') + '</h1>' + best.innerHTML;
    }
    if (window.mxreadmode && window.mxreadmode.onReadMode) {
        window.mxreadmode.onReadMode(bodyType, body);
    }
})();
