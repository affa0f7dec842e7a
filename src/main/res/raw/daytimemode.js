// Day mode: removes the night mode style element, if any.
(function () {
    var style = document.getElementById('mx_night_style');
    if (style && style.parentNode) {
        style.parentNode.removeChild(style);
    }
})();
