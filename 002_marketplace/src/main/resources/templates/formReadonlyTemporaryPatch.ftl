<script type="text/javascript">
    // ${plugin.name} (${pluginClass}): on the userview builder, a FormMenu element keeps its readonly setting
    // instead of having it turned into a write permission.
    (function() {
        if (window.location.pathname.indexOf("${contextPath}/web/console/app/") !== 0 || !window.UserviewBuilder) {
            return;
        }
        var readonlyToPermission = UserviewBuilder.readonlyToPermission;
        UserviewBuilder.readonlyToPermission = function(element) {
            if (element && /FormMenu$/.test(element.className)) {
                return element;
            }
            return readonlyToPermission ? readonlyToPermission.apply(this, arguments) : element;
        };
    })();
</script>
