var SURVEY = {"id": 12, "title": "Treatment experience", "questions": [{"SGQA": "12X1X1", "type": "LONG_FREE_TEXT"}]};
