-- Example app HR: one table of employees with a key, a text, a number, a date and a lookup
-- column, open to user1 and user2. Loading it again resets it.
DROP TABLE IF EXISTS HR_EMPLOYEE;
DROP TABLE IF EXISTS HR_EMPLOYEE_AT;
DROP TABLE IF EXISTS HR_DEPARTMENT;

CREATE TABLE HR_DEPARTMENT (DEPT_CODE VARCHAR(10) PRIMARY KEY, DEPT_NAME VARCHAR(100));
INSERT INTO HR_DEPARTMENT VALUES ('FIN', 'Finance'), ('IT', 'Information Technology'), ('SAL', 'Sales');

CREATE TABLE HR_EMPLOYEE (
    EMP_ID    NUMERIC PRIMARY KEY,
    EMP_NAME  VARCHAR(100) NOT NULL,
    SALARY    NUMERIC,
    HIRE_DATE DATE,
    DEPT_CODE VARCHAR(10)
);
CREATE TABLE HR_EMPLOYEE_AT (
    EMP_ID      NUMERIC,
    EMP_NAME    VARCHAR(100),
    SALARY      NUMERIC,
    HIRE_DATE   DATE,
    DEPT_CODE   VARCHAR(10),
    ACTION      CHAR(1),
    MODIFIED_BY VARCHAR(100),
    MODIFIED_AT TIMESTAMP,
    ACCEPTED_BY VARCHAR(100),
    ACCEPTED_AT TIMESTAMP,
    STATUS      CHAR(1),
    STATUS_AT   TIMESTAMP
);
INSERT INTO HR_EMPLOYEE VALUES
    (1, 'Anna Berg', 4200, DATE '2015-03-01', 'IT'),
    (2, 'Bernd Cramer', 3900, DATE '2016-07-15', 'SAL'),
    (3, 'Clara Dietz', 5100, DATE '2012-01-10', 'FIN'),
    (4, 'David Ebert', 3600, DATE '2019-09-01', 'IT'),
    (5, 'Eva Fischer', 4500, DATE '2017-04-20', 'SAL'),
    (6, 'Frank Graf', 4800, DATE '2014-11-03', 'FIN'),
    (7, 'Gina Hahn', 3700, DATE '2020-02-17', 'IT'),
    (8, 'Hans Iske', 4100, DATE '2018-06-11', 'SAL'),
    (9, 'Ida Jung', 5300, DATE '2011-05-23', 'FIN'),
    (10, 'Jan Koch', 3950, DATE '2021-08-30', 'IT'),
    (11, 'Karla Lang', 4400, DATE '2013-12-02', 'SAL');

DELETE FROM XMDM_CONF_USER_PERM WHERE APP_NAME = 'HR';
DELETE FROM XMDM_CONF_COLUMN WHERE APP_NAME = 'HR';
DELETE FROM XMDM_CONF_TABLE WHERE APP_NAME = 'HR';
DELETE FROM XMDM_CONF_APP WHERE APP_NAME = 'HR';
INSERT INTO XMDM_CONF_APP VALUES ('HR', 'Human Resources', 'Employees and their departments', 'https://en.wikipedia.org/wiki/Human_resources');
INSERT INTO XMDM_CONF_USER_PERM VALUES ('user1', 'HR'), ('user2', 'HR');
INSERT INTO XMDM_CONF_TABLE VALUES ('HR', 'HR_EMPLOYEE', 'Employees', 'All employees', 1);
INSERT INTO XMDM_CONF_COLUMN (APP_NAME, TBL_NAME, COL_NAME, COL_GUI_NAME, COL_DESC, COL_FORMAT, COL_PK, COL_REQUIRED, COL_EDITABLE,
        COL_DATATYPE, COL_DISPLAY_ORDER, LKP_SQL_LABEL, LKP_SQL_VALUE, LKP_SQL_STMT1) VALUES
    ('HR', 'HR_EMPLOYEE', 'EMP_ID', 'Id', 'Employee number', '0', 'Y', 'Y', 'N', 'N', 1, NULL, NULL, NULL),
    ('HR', 'HR_EMPLOYEE', 'EMP_NAME', 'Name', 'Full name', NULL, 'N', 'Y', 'Y', 'S', 2, NULL, NULL, NULL),
    ('HR', 'HR_EMPLOYEE', 'SALARY', 'Salary', 'Monthly salary', NULL, 'N', 'N', 'Y', 'N', 3, NULL, NULL, NULL),
    ('HR', 'HR_EMPLOYEE', 'HIRE_DATE', 'Hired', 'Date of hire', 'yyyy-MM-dd', 'N', 'N', 'Y', 'D', 4, NULL, NULL, NULL),
    ('HR', 'HR_EMPLOYEE', 'DEPT_CODE', 'Department', 'Department code', NULL, 'N', 'N', 'Y', 'S', 5, 'DEPT_NAME', 'DEPT_CODE',
        'SELECT DEPT_CODE, DEPT_NAME FROM HR_DEPARTMENT ORDER BY DEPT_NAME');
