// Text selection bridge for the news article page. Reports the selected text to the Java object
// injected as window.mx_select_text (method onTextSelected(String)), after the selection has
// settled, and on demand through window.mxGetSelectedText().
(function () {
    if (window.mxSelectTextInstalled) {
        return;
    }
    window.mxSelectTextInstalled = true;
    var timer = null;
    var last = '';

    function selectedText() {
        var sel = window.getSelection ? window.getSelection() : null;
        return sel ? String(sel.toString()).trim() : '';
    }

    function report() {
        var text = selectedText();
        if (text === last) {
            return;
        }
        last = text;
        if (text.length > 0 && window.mx_select_text && window.mx_select_text.onTextSelected) {
            window.mx_select_text.onTextSelected(text);
        }
    }

    document.addEventListener('selectionchange', function () {
        if (timer) {
            clearTimeout(timer);
        }
        timer = setTimeout(report, 300);
    });

    window.mxGetSelectedText = function () {
        return selectedText();
    };
})();
