// Job page: the definition YAML and the submitted and effective policy YAML: UI.jobScript(record).
'use strict';
UI.jobScript = function (r) {
  document.getElementById('definition').textContent = r.definition_yaml || '(none)';
  document.getElementById('policy').textContent = r.policy_yaml || '(none)';
};
