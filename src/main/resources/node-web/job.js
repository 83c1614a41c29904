// Job page (/job?id=RECORD_ID): loads /api/executions/ID and refreshes until the state is terminal.
'use strict';
document.addEventListener('DOMContentLoaded', function () {
  var id = new URLSearchParams(location.search).get('id');
  document.getElementById('job-id').textContent = id || '';
  if (!id) { UI.error('No job id: open a job from the overview history.'); return; }
  document.title = 'Job ' + id + ' · DACP node';
  var timer = null, last = '';
  function load() {
    UI.get('/api/executions/' + encodeURIComponent(id)).then(function (r) {
      UI.error('');
      var key = JSON.stringify(r);
      if (key !== last) {
        last = key;
        UI.executionInfo(r);
        UI.attempts(r);
        UI.jobScript(r);
        UI.dag(r);
      }
      if (UI.terminal(r.state) && timer) { clearInterval(timer); timer = null; }
    }, function (e) { UI.error(e.message); });
  }
  load();
  timer = setInterval(load, 3000);
});
