-- Stand-in server data (stubs/server): the literature service (LiteratureService.java). A small
-- made-up citation set, its journals and topics, the pages the service shows, and the MLC/FRU/JNL
-- resources that turn the literature screens on in the app. Resource ids 400-499.
-- Publication dates are set relative to the day the server builds its data, so the date limits
-- and the "new since" counts keep working.

INSERT INTO resources (id, type, version, extra, blob) VALUES (400, 'MLC', 1, 'MEDLINE', X'');
INSERT INTO resources (id, type, version, extra, blob) VALUES (401, 'FRU', 1, 'For You', X'');
INSERT INTO resources (id, type, version, extra, blob) VALUES (402, 'JNL', 1, 'My Journals', X'');

-- the service's settings: citations per page; how many days back a new profile counts as new
INSERT INTO settings (name, value) VALUES ('lit_page_size', '10');
INSERT INTO settings (name, value) VALUES ('lit_new_days', '21');

-- journals; default_sub = a new profile follows it; nursing = in the "Nursing Journals" limit
CREATE TABLE lit_journals (id INTEGER PRIMARY KEY, code TEXT NOT NULL, name TEXT NOT NULL, color TEXT, textcolor TEXT, nursing INTEGER NOT NULL DEFAULT 0, default_sub INTEGER NOT NULL DEFAULT 0);
-- topics a user can follow (select-topics); is_default = a new profile follows it
CREATE TABLE lit_topics (id INTEGER PRIMARY KEY, name TEXT NOT NULL, is_default INTEGER NOT NULL DEFAULT 0);
-- institutions a user can pick (select-insts)
CREATE TABLE lit_institutions (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
-- the citations; pubtypes, topics and clinical are lists written |a|b|, the first pubtype the main one
CREATE TABLE lit_citations (pmid INTEGER PRIMARY KEY, journal_id INTEGER NOT NULL, title TEXT NOT NULL, authors TEXT, pubdate TEXT NOT NULL,
	volume TEXT, pages TEXT, pubtypes TEXT, language TEXT, human INTEGER NOT NULL DEFAULT 1, abstract TEXT, conclusion TEXT,
	pmcid TEXT, fulltext_url TEXT, free_fulltext INTEGER NOT NULL DEFAULT 0, pdf_url TEXT, topics TEXT, clinical TEXT, mesh TEXT);
-- help pages (tips/<name>)
CREATE TABLE lit_tips (name TEXT PRIMARY KEY, title TEXT NOT NULL, html TEXT NOT NULL);

-- per user, filled by the calls: the profile, followed journals and topics, when each feed was
-- last opened (feed 'timeline', 'jnl:<journal id>' or 'ss:<favorite id>'), citations read
CREATE TABLE lit_profiles (customer_key TEXT PRIMARY KEY, created TEXT NOT NULL, initial_seen TEXT NOT NULL, seen_intro INTEGER NOT NULL DEFAULT 0, institution_id INTEGER);
CREATE TABLE lit_subscriptions (customer_key TEXT NOT NULL, journal_id INTEGER NOT NULL, since TEXT NOT NULL, PRIMARY KEY (customer_key, journal_id));
CREATE TABLE lit_user_topics (customer_key TEXT NOT NULL, topic_id INTEGER NOT NULL, PRIMARY KEY (customer_key, topic_id));
CREATE TABLE lit_feed_seen (customer_key TEXT NOT NULL, feed TEXT NOT NULL, seen TEXT NOT NULL, PRIMARY KEY (customer_key, feed));
CREATE TABLE lit_seen (customer_key TEXT NOT NULL, pmid INTEGER NOT NULL, PRIMARY KEY (customer_key, pmid));

INSERT INTO lit_journals (id, code, name, color, textcolor, nursing, default_sub) VALUES
	(1, 'AIP', 'Annals of Internal Practice', '#003366', '#FFFFFF', 0, 1),
	(2, 'JCC', 'Journal of Cardiac Care', '#8B0000', '#FFFFFF', 0, 1),
	(3, 'RMR', 'Respiratory Medicine Reports', '#1B5E20', '#FFFFFF', 0, 0),
	(4, 'IDC', 'Infectious Disease Chronicle', '#4A148C', '#FFFFFF', 0, 0),
	(5, 'OPL', 'Oncology Practice Letters', '#E65100', '#FFFFFF', 0, 0),
	(6, 'CNR', 'Clinical Nursing Review', '#006064', '#FFFFFF', 1, 0),
	(7, 'DME', 'Diabetes and Metabolism Evidence', '#F9A825', '#000000', 0, 0),
	(8, 'PCQ', 'Primary Care Quarterly', '#37474F', '#FFFFFF', 1, 0);

INSERT INTO lit_topics (id, name, is_default) VALUES
	(1, 'Cardiology', 1), (2, 'Diabetes', 1), (3, 'Respiratory medicine', 0),
	(4, 'Infectious disease', 0), (5, 'Oncology', 0), (6, 'Nursing practice', 0);

INSERT INTO lit_institutions (id, name) VALUES
	(1, 'Riverside University Hospital'), (2, 'Northgate Community Health'), (3, 'Lakeshore College of Nursing');

INSERT INTO lit_citations (pmid, journal_id, title, authors, pubdate, volume, pages, pubtypes, language, human, abstract, conclusion, pmcid, fulltext_url, free_fulltext, pdf_url, topics, clinical, mesh) VALUES
(30100001, 2, 'Early beta-blocker titration after hospital discharge for heart failure: a randomized trial.', 'Okafor N, Lindqvist A, Marsh T', date('now','-3 days'), '41(2)', '101-110',
	'|Randomized Controlled Trial|Clinical Trial|Journal Article|', 'eng', 1,
	'Patients discharged after heart failure admission were randomized to nurse-led weekly titration or usual care. Readmission at 90 days was the primary outcome.',
	'Conclusions: Weekly titration reached target doses sooner and reduced 90-day readmission.',
	'PMC1000001', 'https://fulltext.example.org/pmc/PMC1000001', 1, 'https://fulltext.example.org/pmc/PMC1000001.pdf', '|1|6|', '|Therapy|', 'Heart Failure; Adrenergic beta-Antagonists; Patient Readmission'),
(30100002, 2, 'Home blood pressure telemonitoring in resistant hypertension.', 'Varga P, Chen L', date('now','-9 days'), '41(2)', '111-119',
	'|Randomized Controlled Trial|Journal Article|', 'eng', 1,
	'Adults with resistant hypertension used a connected cuff with pharmacist feedback. Systolic pressure at six months was compared with clinic-based care.',
	'Conclusion: Telemonitoring lowered systolic pressure by 7 mmHg more than clinic-based care.',
	NULL, 'https://fulltext.example.org/jcc/30100002', 0, NULL, '|1|', '|Therapy|', 'Hypertension; Telemedicine; Blood Pressure Monitoring, Ambulatory'),
(30100003, 2, 'High-sensitivity troponin pathways for chest pain in the emergency department: a meta-analysis.', 'Ibrahim S, Kowalski J, Duarte M', date('now','-40 days'), '41(1)', '12-25',
	'|Meta Analysis|Review|Journal Article|', 'eng', 1,
	'Twenty-two cohorts assessing single-sample rule-out pathways were pooled. Sensitivity for 30-day myocardial infarction was the main measure.',
	'Conclusions: Single-sample pathways rule out infarction with high sensitivity.',
	'PMC1000003', 'https://fulltext.example.org/pmc/PMC1000003', 1, 'https://fulltext.example.org/pmc/PMC1000003.pdf', '|1|', '|Diagnosis|', 'Troponin; Chest Pain; Myocardial Infarction; Emergency Service, Hospital'),
(30100004, 2, 'Atrial fibrillation screening with wearable devices in older adults.', 'Hart E, Nakamura Y', date('now','-120 days'), '40(6)', '501-509',
	'|Journal Article|', 'eng', 1,
	'Participants over 70 wore a patch monitor for two weeks. Newly detected atrial fibrillation and anticoagulation starts were recorded.',
	NULL, NULL, NULL, 0, NULL, '|1|', '|Diagnosis|', 'Atrial Fibrillation; Mass Screening; Wearable Electronic Devices'),
(30100005, 2, 'Long-term outcomes of cardiac rehabilitation after myocardial infarction.', 'Silva R, Becker H, Osei K', date('now','-700 days'), '39(3)', '220-231',
	'|Journal Article|', 'eng', 1,
	'A registry of patients referred to rehabilitation after infarction was followed for five years. Mortality was compared by attendance.',
	'Conclusion: Completing rehabilitation was associated with lower five-year mortality.',
	NULL, NULL, 0, NULL, '|1|', '|Prognosis|', 'Cardiac Rehabilitation; Myocardial Infarction; Prognosis'),
(30100006, 1, 'Statin therapy for primary prevention in adults over 75: a practice guideline.', 'Guideline Panel of the Internal Practice Society', date('now','-25 days'), '88(4)', '300-312',
	'|Practice Guideline|Journal Article|', 'eng', 1,
	'The panel reviewed trials and cohorts of statins for primary prevention in older adults and graded the evidence.',
	'Conclusions: Shared decision-making is advised; benefit is likely in those with high estimated risk.',
	'PMC1000006', 'https://fulltext.example.org/pmc/PMC1000006', 1, 'https://fulltext.example.org/pmc/PMC1000006.pdf', '|1|', '|Therapy|', 'Hydroxymethylglutaryl-CoA Reductase Inhibitors; Primary Prevention; Aged, 80 and over'),
(30100007, 1, 'Diagnostic accuracy of point-of-care ultrasound for pneumonia in adults.', 'Moreau C, Patel D', date('now','-55 days'), '88(3)', '210-218',
	'|Journal Article|', 'eng', 1,
	'Adults with suspected pneumonia had lung ultrasound and chest radiography. Computed tomography served as the reference standard.',
	'Conclusion: Ultrasound was more sensitive than radiography.',
	NULL, NULL, 0, NULL, '|3|4|', '|Diagnosis|', 'Pneumonia; Ultrasonography; Point-of-Care Systems'),
(30100008, 1, 'Deprescribing proton pump inhibitors in primary care: a cluster randomized trial.', 'Andersen K, Flores G, Wu H', date('now','-5 days'), '88(5)', '401-410',
	'|Randomized Controlled Trial|Journal Article|', 'eng', 1,
	'Practices were randomized to a pharmacist-led deprescribing program or usual care. Discontinuation at 12 months was the primary outcome.',
	'Conclusions: The program doubled discontinuation without more symptom relapse.',
	'PMC1000008', 'https://fulltext.example.org/pmc/PMC1000008', 1, NULL, '|6|', '|Therapy|', 'Proton Pump Inhibitors; Deprescriptions; Primary Health Care'),
(30100009, 1, 'Editorial: the changing evidence on aspirin for primary prevention.', 'Rossi F', date('now','-12 days'), '88(5)', '399-400',
	'|Editorial|', 'eng', 1,
	'An editorial on recent trials of aspirin for primary prevention and what they mean for practice.',
	NULL, NULL, NULL, 0, NULL, '|1|', NULL, 'Aspirin; Primary Prevention'),
(30100010, 1, 'Letter: dose rounding of anticoagulants in renal impairment.', 'Quinn B', date('now','-80 days'), '88(2)', '190',
	'|Letter|', 'eng', 1,
	'A letter on rounding direct oral anticoagulant doses in patients with reduced kidney function.',
	NULL, NULL, NULL, 0, NULL, '|1|', NULL, 'Anticoagulants; Renal Insufficiency'),
(30100011, 7, 'Once-weekly insulin compared with daily basal insulin in type 2 diabetes.', 'Fischer M, Adeyemi T, Ruiz P', date('now','-7 days'), '17(1)', '1-12',
	'|Randomized Controlled Trial|Clinical Trial|Journal Article|', 'eng', 1,
	'Insulin-naive adults with type 2 diabetes received weekly or daily basal insulin for 52 weeks. Change in HbA1c was the primary outcome.',
	'Conclusions: Weekly insulin was non-inferior for HbA1c with similar hypoglycemia.',
	'PMC1000011', 'https://fulltext.example.org/pmc/PMC1000011', 1, 'https://fulltext.example.org/pmc/PMC1000011.pdf', '|2|', '|Therapy|', 'Diabetes Mellitus, Type 2; Insulin, Long-Acting; Glycated Hemoglobin'),
(30100012, 7, 'Continuous glucose monitoring in non-insulin-treated type 2 diabetes: a systematic review.', 'Novak I, Grant S', date('now','-33 days'), '16(6)', '480-495',
	'|Review|Meta Analysis|Journal Article|', 'eng', 1,
	'Trials of continuous glucose monitoring in adults not using insulin were pooled for HbA1c and time in range.',
	'Conclusion: Monitoring gave a modest HbA1c reduction.',
	'PMC1000012', 'https://fulltext.example.org/pmc/PMC1000012', 1, NULL, '|2|', '|Therapy|', 'Blood Glucose Self-Monitoring; Diabetes Mellitus, Type 2'),
(30100013, 7, 'Predicting diabetic foot ulcer healing with a bedside score.', 'Lopez A, Haddad R', date('now','-150 days'), '16(4)', '300-308',
	'|Journal Article|', 'eng', 1,
	'A bedside score using ulcer depth, perfusion and infection was derived and validated in two clinics.',
	'Conclusions: The score predicted 12-week healing well.',
	NULL, NULL, 0, NULL, '|2|6|', '|Prognosis|Clinical Prediction Guides|', 'Diabetic Foot; Wound Healing; Clinical Decision Rules'),
(30100014, 7, 'Metformin and vitamin B12 deficiency: a cohort study.', 'Yilmaz E, Brooks C', date('now','-400 days'), '15(5)', '410-417',
	'|Journal Article|', 'eng', 1,
	'Adults starting metformin were followed with yearly vitamin B12 levels.',
	'Conclusion: Deficiency rose with dose and duration; periodic testing is reasonable.',
	NULL, NULL, 0, NULL, '|2|', '|Etiology|', 'Metformin; Vitamin B 12 Deficiency; Cohort Studies'),
(30100015, 3, 'Inhaled corticosteroid step-down in well-controlled asthma: a randomized trial.', 'Kaur J, O''Neill D, Weber S', date('now','-2 days'), '29(3)', '150-159',
	'|Randomized Controlled Trial|Journal Article|', 'eng', 1,
	'Adults with asthma controlled for six months halved their inhaled corticosteroid dose or continued. Time to first exacerbation was measured.',
	'Conclusions: Step-down did not increase exacerbations over one year.',
	'PMC1000015', 'https://fulltext.example.org/pmc/PMC1000015', 1, 'https://fulltext.example.org/pmc/PMC1000015.pdf', '|3|', '|Therapy|', 'Asthma; Adrenal Cortex Hormones; Administration, Inhalation'),
(30100016, 3, 'Fractional exhaled nitric oxide to diagnose asthma in children.', 'Mensah K, Dubois L', date('now','-70 days'), '29(1)', '40-47',
	'|Journal Article|', 'eng', 1,
	'Children referred with suspected asthma had exhaled nitric oxide measured before spirometry and challenge testing.',
	'Conclusion: Exhaled nitric oxide added modest diagnostic value.',
	NULL, NULL, 0, NULL, '|3|', '|Diagnosis|', 'Asthma; Nitric Oxide; Child; Breath Tests'),
(30100017, 3, 'Pulmonary rehabilitation after COPD exacerbation and readmission.', 'Harris J, Tanaka M', date('now','-200 days'), '28(5)', '330-339',
	'|Journal Article|', 'eng', 1,
	'Patients admitted with COPD exacerbation were followed for attendance at rehabilitation within 90 days.',
	'Conclusions: Early rehabilitation was linked with fewer readmissions.',
	'PMC1000017', 'https://fulltext.example.org/pmc/PMC1000017', 1, NULL, '|3|6|', '|Prognosis|', 'Pulmonary Disease, Chronic Obstructive; Rehabilitation; Patient Readmission'),
(30100018, 3, 'Asthma biologic selection: a narrative review.', 'Petrov A', date('now','-1000 days'), '27(2)', '88-99',
	'|Review|Journal Article|', 'eng', 1,
	'A review of biologic therapies for severe asthma and the markers that guide selection.',
	NULL, NULL, NULL, 0, NULL, '|3|', '|Therapy|', 'Asthma; Biological Products; Eosinophils'),
(30100019, 4, 'Short-course antibiotics for community-acquired pneumonia: a meta-analysis.', 'Garcia V, Lindholm E, Obi C', date('now','-15 days'), '12(4)', '201-214',
	'|Meta Analysis|Journal Article|', 'eng', 1,
	'Trials comparing five days or fewer with longer courses in adults with pneumonia were pooled.',
	'Conclusions: Short courses were as effective with fewer adverse events.',
	'PMC1000019', 'https://fulltext.example.org/pmc/PMC1000019', 1, 'https://fulltext.example.org/pmc/PMC1000019.pdf', '|4|3|', '|Therapy|', 'Pneumonia; Anti-Bacterial Agents; Drug Administration Schedule'),
(30100020, 4, 'Procalcitonin-guided antibiotic stopping in sepsis.', 'Huang Z, Abara N', date('now','-95 days'), '12(2)', '90-99',
	'|Randomized Controlled Trial|Journal Article|', 'eng', 1,
	'Adults with sepsis were randomized to procalcitonin-guided stopping or standard care.',
	'Conclusion: Guided stopping shortened antibiotic exposure without raising mortality.',
	NULL, 'https://fulltext.example.org/idc/30100020', 0, NULL, '|4|', '|Therapy|', 'Sepsis; Procalcitonin; Antimicrobial Stewardship'),
(30100021, 4, 'Risk factors for recurrent Clostridioides difficile infection.', 'Baptiste R, Iversen K', date('now','-300 days'), '11(6)', '500-507',
	'|Journal Article|', 'eng', 1,
	'A cohort of first infections was followed for recurrence within eight weeks.',
	'Conclusions: Age, proton pump inhibitor use and renal disease predicted recurrence.',
	NULL, NULL, 0, NULL, '|4|', '|Etiology|', 'Clostridioides difficile; Recurrence; Risk Factors'),
(30100022, 4, 'News: regional rise in measles cases prompts vaccination drive.', 'Staff Writer', date('now','-4 days'), '12(5)', '260',
	'|News|', 'eng', 1,
	'A news report on a regional measles outbreak and the vaccination response.',
	NULL, NULL, NULL, 0, NULL, '|4|', NULL, 'Measles; Vaccination; Disease Outbreaks'),
(30100023, 5, 'Exercise during adjuvant chemotherapy for breast cancer: a randomized trial.', 'Lund H, Mbeki T, Costa A', date('now','-20 days'), '9(3)', '140-149',
	'|Randomized Controlled Trial|Journal Article|', 'eng', 1,
	'Women receiving adjuvant chemotherapy were randomized to supervised exercise or usual care. Fatigue was the primary outcome.',
	'Conclusions: Exercise reduced fatigue and preserved fitness.',
	'PMC1000023', 'https://fulltext.example.org/pmc/PMC1000023', 1, 'https://fulltext.example.org/pmc/PMC1000023.pdf', '|5|6|', '|Therapy|', 'Breast Neoplasms; Exercise Therapy; Fatigue'),
(30100024, 5, 'Low-dose CT lung cancer screening uptake in primary care.', 'Ferreira J, Kim S', date('now','-180 days'), '9(1)', '20-28',
	'|Journal Article|', 'eng', 1,
	'Eligible patients in primary care were offered screening after a decision aid.',
	NULL, NULL, NULL, 0, NULL, '|5|3|', '|Diagnosis|', 'Lung Neoplasms; Early Detection of Cancer; Tomography, X-Ray Computed'),
(30100025, 5, 'Clinical conference: managing immune checkpoint inhibitor colitis.', 'Oncology Grand Rounds Group', date('now','-1500 days'), '6(2)', '70-78',
	'|Clinical Conference|Journal Article|', 'eng', 1,
	'A case-based conference on the recognition and treatment of colitis from checkpoint inhibitors.',
	NULL, NULL, NULL, 0, NULL, '|5|', '|Therapy|', 'Immune Checkpoint Inhibitors; Colitis'),
(30100026, 6, 'Nurse-led discharge education and heart failure self-care.', 'Brennan M, Achebe U', date('now','-6 days'), '22(2)', '55-63',
	'|Controlled Clinical Trial|Journal Article|', 'eng', 1,
	'Wards were allocated to structured nurse-led education or standard discharge. Self-care scores at 30 days were compared.',
	'Conclusions: Structured education improved self-care scores.',
	'PMC1000026', 'https://fulltext.example.org/pmc/PMC1000026', 1, NULL, '|6|1|', '|Therapy|', 'Heart Failure; Patient Education as Topic; Nursing'),
(30100027, 6, 'Pressure injury prevention bundles in intensive care: a systematic review.', 'Whitfield A, Santos L', date('now','-45 days'), '22(1)', '10-22',
	'|Review|Meta Analysis|Journal Article|', 'eng', 1,
	'Studies of prevention bundles in intensive care units were reviewed for pressure injury incidence.',
	'Conclusion: Bundles reduced incidence of pressure injuries.',
	NULL, NULL, 0, NULL, '|6|', '|Therapy|', 'Pressure Ulcer; Intensive Care Units; Nursing Care'),
(30100028, 6, 'Hand hygiene compliance and hospital-acquired infections.', 'Dlamini P', date('now','-2500 days'), '15(4)', '200-206',
	'|Journal Article|', 'eng', 1,
	'Ward-level compliance audits were linked with infection rates over three years.',
	NULL, NULL, NULL, 0, NULL, '|6|4|', '|Etiology|', 'Hand Hygiene; Cross Infection; Guideline Adherence'),
(30100029, 8, 'Etude sur le depistage du diabete en soins primaires.', 'Lefebvre C, Martin P', date('now','-60 days'), '30(2)', '77-84',
	'|Journal Article|', 'fre', 1,
	'Etude observationnelle du depistage du diabete de type 2 chez les adultes en soins primaires.',
	NULL, NULL, NULL, 0, NULL, '|2|', '|Diagnosis|', 'Diabetes Mellitus, Type 2; Mass Screening; Primary Health Care'),
(30100030, 8, 'Insulin resistance in a rodent model of diet-induced obesity.', 'Olsen T, Reyes M', date('now','-30 days'), '30(2)', '85-92',
	'|Journal Article|', 'eng', 0,
	'Mice fed a high-fat diet were studied for hepatic insulin signalling.',
	NULL, NULL, NULL, 0, NULL, '|2|', NULL, 'Insulin Resistance; Obesity; Mice; Diet, High-Fat');

INSERT INTO lit_tips (name, title, html) VALUES
('medl_searchtips', 'Search Tips', '<h2>Search Tips</h2><p><b>Classic</b> finds citations that contain every word you type, in the title, abstract, authors or subject terms. <b>Clinical</b> narrows your subject to studies of therapy, diagnosis, etiology, prognosis or clinical prediction guides.</p><p>Tap a limit to change it: full text, language, humans only, publication type and date.</p><p>Favorite a search to follow it: new citations then show as a badge on your favorites.</p>'),
('graph-help', 'Grapherence Help', '<h2>Grapherence</h2><p><b>Proximity</b> places the citation in the middle and related citations around it; the closer a citation, the more subjects it shares.</p><p><b>Timeline</b> places the same citations by publication date.</p><p>Tap a title to read that citation, or its circle to see its own graph.</p>');
