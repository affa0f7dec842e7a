// Login hook: defines mx_login_hook(), which watches every form with a password field and, when
// one is submitted, hands its inputs to window.mx_login_hook_bridge.saveFormRecord(json) as
// {documentURI, baseURI, inputs: [{id, name, value}], with the page title as an input named title}.
(function () {
    if (window.mx_login_hook) {
        return;
    }
    function collect(form) {
        var inputs = [];
        var fields = form.getElementsByTagName('input');
        for (var i = 0; i < fields.length; i++) {
            var f = fields[i];
            var type = (f.type || 'text').toLowerCase();
            if (type === 'text' || type === 'email' || type === 'tel' || type === 'password') {
                inputs.push({id: f.id || '', name: f.name || '', value: f.value || ''});
            }
        }
        inputs.push({id: '', name: 'title', value: document.title || ''});
        return JSON.stringify({documentURI: document.documentURI || location.href,
            baseURI: document.baseURI || '', inputs: inputs});
    }
    window.mx_login_hook = function () {
        var forms = document.forms;
        for (var i = 0; i < forms.length; i++) {
            var form = forms[i];
            if (form.mxHooked || !form.querySelector('input[type=password]')) {
                continue;
            }
            form.mxHooked = true;
            form.addEventListener('submit', function (e) {
                if (window.mx_login_hook_bridge) {
                    window.mx_login_hook_bridge.saveFormRecord(collect(e.target));
                }
            }, true);
        }
    };
})();
// Password manager fill: mx_form_fill(username, password) fills the first login form of the page
// (its password field and the text field before it); initAutoComplete(json) offers the saved
// usernames ([{userName, password}]) on that text field and fills the matching password.
(function () {
    if (window.mx_form_fill) {
        return;
    }
    function loginFields() {
        var pwd = document.querySelector('input[type=password]');
        if (!pwd) {
            return null;
        }
        var inputs = (pwd.form || document).getElementsByTagName('input');
        var user = null;
        for (var i = 0; i < inputs.length && inputs[i] !== pwd; i++) {
            var type = (inputs[i].type || 'text').toLowerCase();
            if (type === 'text' || type === 'email' || type === 'tel') {
                user = inputs[i];
            }
        }
        return {user: user, pwd: pwd};
    }
    function setValue(input, value) {
        input.value = value;
        input.dispatchEvent(new Event('input', {bubbles: true}));
        input.dispatchEvent(new Event('change', {bubbles: true}));
    }
    window.mx_form_fill = function (username, password) {
        var f = loginFields();
        if (!f) {
            return;
        }
        if (f.user && username) {
            setValue(f.user, username);
        }
        if (password) {
            setValue(f.pwd, password);
        }
    };
    window.initAutoComplete = function (json) {
        var list = null;
        try {
            list = JSON.parse(json);
        } catch (e) {
            return;
        }
        var f = loginFields();
        if (!list || !list.length || !f || !f.user) {
            return;
        }
        var datalist = document.getElementById('mx_autofill_users') || document.createElement('datalist');
        datalist.id = 'mx_autofill_users';
        datalist.innerHTML = '';
        for (var i = 0; i < list.length; i++) {
            var option = document.createElement('option');
            option.value = list[i].userName;
            datalist.appendChild(option);
        }
        document.body.appendChild(datalist);
        f.user.setAttribute('list', 'mx_autofill_users');
        f.user.addEventListener('change', function () {
            for (var j = 0; j < list.length; j++) {
                if (list[j].userName === f.user.value) {
                    f.pwd.value = list[j].password;
                }
            }
        });
    };
})();
