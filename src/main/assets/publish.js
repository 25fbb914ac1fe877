javascript:(function(){ $.publish('%%PUBLISH%%', [%%VALUE%%]); })();
